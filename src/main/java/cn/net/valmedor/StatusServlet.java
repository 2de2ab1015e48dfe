/*
 * Builds the cluster status page from heartbeats read fresh on every request, as JSON or as HTML.
 * The HTML view lists every node as a link when there is no indexof parameter. With indexof, it
 * shows the detail only of nodes whose ip, port or process id equals that value.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.StormClusterState;
import com.alipay.bluewhale.core.cluster.YdbMonitorInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The state of the cluster from its heartbeats: the master (the SQL service, YdbSqlHeartBeat.YA100_MASTER)
 * and every worker, as YdbMonitorInfo gives them. The page lists them with toLinkString; the links
 * (?indexof=ip, port or pid) show toDetailString of the ones that match. type=json answers the
 * toJsonString of each instead: {"master":..., "workers":[...]}.
 */
public class StatusServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("zalsaza.StatusServlet");
	public static final String[] urlPatterns = { "/status" };

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// GET is handled exactly like POST.
		doPost(req, resp);
	}

	/**
	 * These are plain string comparisons, and one value can match several nodes. For example, an
	 * ip shared by two workers on one host shows both of them.
	 */
	static boolean matches(YdbMonitorInfo info, String indexof) {
		return indexof.equals(info.localip) || indexof.equals(String.valueOf(info.port)) || indexof.equals(info.processId);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String indexof = req.getParameter("indexof");
		String url = req.getRequestURI();
		StormClusterState cluster = UniqConfig.getCluster();
		// The master heartbeat may be absent, and each view handles a null value.
		YdbMonitorInfo master = cluster.ydb_master_heartbeat_monitor(YdbSqlHeartBeat.YA100_MASTER);
		List<YdbMonitorInfo> workers = new ArrayList<YdbMonitorInfo>(cluster.ydb_workList_monitor());
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = resp.getWriter();
		// The JSON view ignores indexof and always lists all workers; it returns before any HTML
		// is built.
		if ("json".equals(req.getParameter("type"))) {
			resp.setContentType("application/json; charset=UTF-8");
			StringBuilder sb = new StringBuilder("{\"master\":");
			sb.append(master == null ? "null" : master.toJsonString()).append(",\"workers\":[");
			// The separator starts empty, so there is no comma before the first worker. For
			// example, two workers give [a,b].
			String split = "";
			for (YdbMonitorInfo w : workers) {
				sb.append(split).append(w.toJsonString());
				split = ",";
			}
			writer.println(sb.append("]}").toString());
			return;
		}
		resp.setContentType("text/html; charset=UTF-8");
		StringBuilder sb = new StringBuilder("<html><head><meta charset='UTF-8'><title>ydb status</title></head><body>");
		sb.append(UniqConfig.INSTANCE().getWebHeader());
		sb.append("<h3>master</h3>");
		// With indexof set and a master that does not match, the master section stays empty under
		// its heading.
		if (master == null) {
			sb.append("no master heartbeat<br>");
		} else if (indexof == null) {
			sb.append(master.toLinkString(url)).append("<br>");
		} else if (matches(master, indexof)) {
			sb.append(master.toDetailString(url)).append("<br>");
		}
		// The heading shows the number of all workers, even when indexof filters which ones are
		// listed.
		sb.append("<h3>workers: ").append(workers.size()).append("</h3>");
		for (YdbMonitorInfo w : workers) {
			if (indexof == null) {
				sb.append(w.toLinkString(url)).append("<hr>");
			} else if (matches(w, indexof)) {
				sb.append(w.toDetailString(url)).append("<hr>");
			}
		}
		sb.append(UniqConfig.INSTANCE().getWebFooder());
		sb.append("</body></html>");
		logger.debug("status " + indexof + ", workers " + workers.size());
		writer.println(sb.toString());
	}
}
