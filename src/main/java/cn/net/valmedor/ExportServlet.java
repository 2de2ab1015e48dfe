package cn.net.valmedor;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Exports the rows of the select in "sql" into files under "path" on the cluster's file system
 * (type txt, the default, or index) and answers the JSON of the run (the counts, no rows).
 */
public class ExportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger("zalsaza.ExportServlet");
	public static final String[] urlPatterns = { "/export" };

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json; charset=UTF-8");
		String sql = req.getParameter("sql");
		SqlParser parser = new SqlParser(false);
		try {
			parser.parseSql(sql, 0L);
			parser.params.put(Arrays.asList("export.path", req.getParameter("path")));
			if (req.getParameter("type") != null) {
				parser.params.put(Arrays.asList("export.type", req.getParameter("type")));
			}
		} catch (Throwable e) {
			logger.error("export " + sql, e);
		}
		resp.getWriter().write(parser.execute(false, false).toString());
	}
}
