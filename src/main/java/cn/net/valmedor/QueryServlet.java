package cn.net.valmedor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Runs the select in the "sql" parameter natively (SqlParser -> YdbApi -> workers) and answers
 * SqlParser.execute's JSON. /query answers the rows as they are; /querycount also puts
 * totalRecords and flattens group-by rows (execute's countall). debug=true adds the debug fields.
 */
public class QueryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger("zalsaza.QueryServlet");
	public static final String[] urlPatterns = { "/query", "/querycount" };
	public static final String[] paramValues = { "false", "true" };
	final boolean countall;

	public QueryServlet(String countall) {
		this.countall = Boolean.parseBoolean(countall);
	}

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
		boolean debug = "true".equals(req.getParameter("debug"));
		SqlParser parser = new SqlParser(false);
		String answer;
		try {
			parser.parseSql(sql, 0L);
			answer = parser.execute(countall, debug).toString();
		} catch (Throwable e) {
			logger.error("query " + sql, e);
			answer = parser.execute(countall, debug).toString();
		}
		resp.getWriter().write(answer);
	}
}
