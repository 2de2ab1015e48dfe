/*
 * Answers an HTTP GET or POST carrying an execid parameter with a JSON string. The string holds
 * the id itself, what ExecutorIndexer.indexOf returns for it, and the current executor and core
 * counts from ExecutorStats, all as string values. Any failure, including a missing or non-numeric
 * id, becomes a 500 response whose body is the stack trace.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExecIdIndexServlet extends HttpServlet {
	public static final Logger logger = Logger
			.getLogger("zalsaza.ExecuterId2IndexServlet");
	private static final long serialVersionUID = 4842677860265375344L;
	public static final String[] urlPatterns = { "/ya100execid" };

	@Override
	protected void doGet(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		doPost(req, resp);
	}
	
	/**
	 * Integer.parseInt runs first, so a bad id throws before any lookup. The two counts are read
	 * at call time, so separate calls can report different values.
	 */
	public String buildExecutorJson(String execId){

		Integer execIdInt=Integer.parseInt(execId);
		JSONObject jobj = new JSONObject();
		Integer index=ExecutorIndexer.indexOf(execIdInt);
		jobj.put("execId",execId);
		jobj.put("index",String.valueOf(index));
		jobj.put("executers",String.valueOf(ExecutorStats.executors.get()));
		jobj.put("cores",String.valueOf(ExecutorStats.cores.get()));
		logger.info("SparkExectors worker request execId:"+execId+","+jobj.toString());
		
		return jobj.toString();
	}

	@Override
	protected void doPost(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		if (logger.isDebugEnabled())
			logger.debug("remote host: " + req.getRemoteHost()
					+ ", remote port: " + req.getRemotePort() + ", remoteAddr: "
					+ req.getRemoteAddr());

        req.setCharacterEncoding("UTF-8");
        resp.setCharacterEncoding("UTF-8");
		String qs = req.getQueryString();
		if (qs != null) {
			// The decoded query string is only logged; execid is read separately through
			// getParameter.
			qs = URLDecoder.decode(qs, "UTF-8");
		}
		logger.info("workerlist queryString " + qs);
		// String.valueOf turns a missing parameter into the text "null", which parseInt rejects,
		// so such a request ends in the 500 branch.
		String execId = String.valueOf(req.getParameter("execid"));

		try {
			resp.setContentType("text/html; charset=UTF-8");
			resp.setStatus(HttpServletResponse.SC_OK);
			PrintWriter writer = resp.getWriter();
			writer.println(buildExecutorJson(execId));
		} catch (final Throwable t) {
			resp.setContentType("text/plain; charset=UTF-8");
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			t.printStackTrace(resp.getWriter());
			logger.error("sql:doPost", t);
		}
	}
}
