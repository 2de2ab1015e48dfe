/*
 * Takes a SQL string from the sql parameter and runs it through SparkSqlExecutor on a submit
 * service from SqlRequestQueue, capping pending requests tracked in LinkQueueRegistry. A request
 * is turned away with code 301 when the pending count is over the configured queue size. Otherwise
 * it gets a new request id, is registered as pending, and runs as a SparkSqlTask that unregisters
 * it when done. Synchronous callers wait for the task's JSON, asynchronous callers get an
 * immediate acknowledgement, and the old API answers with a JSON array instead of an object.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONException;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SparkSqlServlet extends HttpServlet {

	static Logger logger = Logger.getLogger("zalsaza.SparkSqlServlet");
	private static final long serialVersionUID = 4842677860265375344L;
	public static final String[] urlPatterns = { "/sparksql" };

	@Override
	protected void doGet(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		logger.debug("remote host: " + req.getRemoteHost()
				+ ", remote port: " + req.getRemotePort() + ", remoteAddr: "
				+ req.getRemoteAddr());
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String sparkSql = req.getParameter("sql");
		// The array format is used when the request passes oldapi=true or when isVersion110Format
		// is set in UniqConfig.
		boolean oldApi = String.valueOf(req.getParameter("oldapi")).equals(
				"true")
				|| UniqConfig.INSTANCE().isVersion110Format();
		boolean isAsync = String.valueOf(req.getParameter("isasync")).equals(
				"true");

		try {

			String qs = req.getQueryString();
			if (qs != null) {
				qs = URLDecoder.decode(qs, "UTF-8");
			}
			long tm_start = System.currentTimeMillis();

			logger.info("sparkSql  run :sparksql:" + sparkSql + "," + qs);
			// An empty or missing sql returns with no body written.
			if (sparkSql == null || sparkSql.isEmpty())
				return;

			SqlRequestQueue.prepare();

			logger.info("execute pending:"
					+ LinkQueueRegistry.getInstance().requests.size() + "@"
					+ UniqConfig.INSTANCE().requestQueuesize() + ",sql"
					+ sparkSql);
			// The check uses > and runs before this request is registered. With a limit of 10, a
			// request arriving at 10 pending is accepted, and only the next one, seeing 11, is
			// refused.
			if (LinkQueueRegistry.getInstance().requests.size() > UniqConfig
					.INSTANCE().requestQueuesize()) {

				JSONArray jlist = new JSONArray();
				JSONObject ctxt = new JSONObject();
				// HTTP status stays 200; the refusal is signalled only by code 301 in the body,
				// with the current count and the limit in msg.
				ctxt.put("code", 301);
				ctxt.put(
						"msg",
						"目前积累的请求太多了，请稍后:"
								+ LinkQueueRegistry.getInstance().requests.size()
								+ "@"
								+ UniqConfig.INSTANCE()
										.requestQueuesize());
				ctxt.put("timetaken", 0);
				ctxt.put("requestid", 0);
				ctxt.put("list", new ArrayList());
				ctxt.put("testsplit", "");
				logger.info("executeJson LinkQueue.over:"
						+ LinkQueueRegistry.getInstance().requests.size()
						+ ",sql" + sparkSql);

				jlist.put(ctxt);
				resp.setContentType("text/plain ; charset=UTF-8");
				resp.setStatus(HttpServletResponse.SC_OK);
				if (oldApi)
					resp.getWriter().println(jlist.toString());
				else
					resp.getWriter().println(ctxt.toString());
			} else {
				long requestId = SqlRequestQueue.requestIdSeq.incrementAndGet();
				YdbTimeoutSubmitService newpool = SqlRequestQueue
						.newSubmitService(false);
				LinkQueueRegistry.getInstance().requests
						.put((Long) requestId, requestId);

				// The timeout passed is 604800 (7*24*3600) for asynchronous requests and 3600
				// otherwise. The pending entry is removed by the task itself, not here.
				newpool.submitydb("sparksql" + sparkSql, isAsync ? 7 * 24
						* 3600 : 3600, new SparkSqlTask(this, oldApi,
						sparkSql, tm_start, requestId));
				if (!isAsync) {
					// The synchronous branch blocks on take and get until the submitted task's
					// JSON is available. It then prints either the oldapi array or the whole
					// object.
					Future fut = newpool.take();
					JSONObject ctxt = (JSONObject) fut.get();
					resp.setContentType("text/plain ; charset=UTF-8");
					resp.setStatus(HttpServletResponse.SC_OK);
					if (oldApi)
						resp.getWriter().println(ctxt.getJSONArray("oldapi"));
					else
						resp.getWriter().println(ctxt.toString());
				} else {
					// The asynchronous reply reports requestid 0 and only confirms submission; the
					// query's rows are not returned to this caller.
					JSONObject ctxt = null;
					try {
						ctxt = new JSONObject();
						ctxt.put("code", 0);
						ctxt.put("requestid", 0);
						ctxt.put("msg", "submit success " + sparkSql);
						ctxt.put("timetaken", 0);
						ctxt.put("list", new ArrayList());
						ctxt.put("testsplit", "");

					} catch (JSONException jsonEx) {
						logger.error("sparkSql  JSONException  " + sparkSql,
								jsonEx);

					}
					if (oldApi) {
						JSONArray jlist = new JSONArray();
						jlist.put(ctxt);
						resp.getWriter().println(jlist.toString());

					} else
						resp.getWriter().println(ctxt.toString());
				}
			}
		} catch (final Throwable t) {
			// Failures here also answer with HTTP 200, putting code 501 and the error text in the
			// body, in array form for the old API.
			resp.setContentType("text/plain ; charset=UTF-8");
			resp.setStatus(HttpServletResponse.SC_OK);
			logger.error("sparkSql  Throwable " + sparkSql, t);
			JSONObject ctxt = null;
			try {
				ctxt = new JSONObject();
				ctxt.put("code", 501);
				ctxt.put("requestid", 0);
				ctxt.put("msg", StormUtils.stringify_error(t));
				ctxt.put("timetaken", 0);
				ctxt.put("list", new ArrayList());
				ctxt.put("testsplit", "");

			} catch (JSONException jsonEx) {
				logger.error("sparkSql  JSONException  " + sparkSql, jsonEx);
			}
			if (oldApi) {
				JSONArray jlist = new JSONArray();

				jlist.put(ctxt);
				resp.getWriter().println(jlist.toString());
			} else
				resp.getWriter().println(ctxt.toString());
			logger.error("sql:" + sparkSql, t);
		}

	}

}
