package cn.net.zalsaza.ydb.handle.more;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Page-session: "sql" (a statement giving pagekey, pagevalue) runs into a session of
 * ydb_page_session; "ydbsession" with "pagekey" gives the values of that page, without "pagekey"
 * the page keys in order. A row is a line of the session's folder, its two columns joined by
 * Hive's text separator (\001). Sessions run out after ydb.export.page.session.timeout seconds;
 * ydb.export.page.session.size are kept at most.
 */
public class PageSqlServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final Logger LOG = Logger.getLogger("zalsaza.PageSqlServlet");
	public static final String[] PATH = { "/page" };

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json; charset=UTF-8");
		JSONObject ret = new JSONObject();
		try {
			String session = req.getParameter("ydbsession");
			String sql = req.getParameter("sql");
			if (sql != null) {
				session = MoreSqlServlet.runIntoSession("ydb_page_session", session, sql, UniqConfig.INSTANCE().PageTimeout(), UniqConfig.INSTANCE().PageMaxSize());
			}
			String pagekey = req.getParameter("pagekey");
			List<String> values = new ArrayList<String>();
			LinkedHashSet<String> keys = new LinkedHashSet<String>();
			for (String line : MoreSqlServlet.readLines("ydb_page_session", session, 0, Integer.MAX_VALUE)) {
				int sep = line.indexOf('\u0001');
				String key = sep < 0 ? line : line.substring(0, sep);
				keys.add(key);
				if (key.equals(pagekey)) {
					values.add(sep < 0 ? "" : line.substring(sep + 1));
				}
			}
			ret.put("code", "0");
			ret.put("ydbsession", session);
			if (pagekey == null) {
				ret.put("pagekeys", new JSONArray(keys));
			} else {
				ret.put("pagekey", pagekey);
				ret.put("data", new JSONArray(values));
			}
		} catch (Throwable t) {
			LOG.error("page", t);
			ret.put("code", "1");
			ret.put("msg", String.valueOf(t.getMessage()));
		}
		resp.getWriter().println(ret.toString());
	}
}
