package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The workers of the cluster, from the worker heartbeats of the cluster state: the master sends
 * requests to them (YdbApi.listWorkers) and checks them (YdbServiceShardCheckServer); /download
 * shows them, one line each.
 */
public class DownloadServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String[] urlPatterns = { "/download" };

	public static List<YdbWorkInfo> workInfos() {
		return UniqConfig.getCluster().ydb_workList();
	}

	public static List<YdbWorkInfo> getManagers() {
		return workInfos();
	}

	/** The number of distinct worker indexes among the heartbeats. */
	public static int countWorkers(List<YdbWorkInfo> workers) {
		java.util.HashSet<Integer> ids = new java.util.HashSet<Integer>();
		for (YdbWorkInfo w : workers) {
			ids.add(w.indexId);
		}
		return ids.size();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/plain; charset=UTF-8");
		for (YdbWorkInfo w : workInfos()) {
			resp.getWriter().println(w.toYa100String().replaceAll("<br>", " "));
		}
	}
}
