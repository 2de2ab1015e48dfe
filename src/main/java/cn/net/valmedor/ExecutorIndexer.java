package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.StormClusterState;
import com.alipay.bluewhale.core.cluster.YdbWorkMallocInfo;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Deals the executor indexes 1..ExecutorStats.count() to Spark executor ids. An executor keeps its
 * index while it claims it again within ydb.malloc.execid.timeout.ts (each indexOf renews the
 * claim, kept in the cluster state as ydb_master_malloc_heartbeat); an index whose claim has run
 * out goes to the next executor that asks.
 */
public class ExecutorIndexer {
	private static Logger LOG = Logger.getLogger("zalsaza.ExecutorIndexer");
	private static final HashMap<Integer, Integer> execToIndex = new HashMap<Integer, Integer>();

	static boolean isLive(YdbWorkMallocInfo claim) {
		return claim != null && System.currentTimeMillis() - claim.times < UniqConfig.INSTANCE().mallocTimeoutTs();
	}

	/**
	 * The index of an executor: the one it holds, else the lowest index nobody holds, else (more
	 * executors than indexes) the index its id falls on.
	 */
	public static synchronized Integer indexOf(Integer execId) {
		StormClusterState cluster = UniqConfig.getCluster();
		Integer index = execToIndex.get(execId);
		if (index == null || !isLive(cluster.ydb_master_malloc_heartbeat_index(index))) {
			index = null;
			int n = ExecutorStats.slotCount();
			for (int i = 1; i <= n && index == null; i++) {
				if (!isLive(cluster.ydb_master_malloc_heartbeat_index(i))) {
					index = i;
					execToIndex.values().removeAll(Collections.singleton(i));
				}
			}
			if (index == null) {
				index = Math.abs(execId % n) + 1;
			}
			LOG.info("executor " + execId + " takes index " + index);
		}
		execToIndex.put(execId, index);
		YdbWorkMallocInfo old = cluster.ydb_master_malloc_heartbeat_index(index);
		try {
			cluster.ydb_master_malloc_heartbeat(index, new YdbWorkMallocInfo(index, old == null ? 1 : old.version + 1));
		} catch (UnknownHostException e) {
			LOG.error("malloc " + index, e);
		}
		return index;
	}

	/** How many executors hold the index now; 0 once its claim has run out. */
	public static synchronized long loadOf(int index) {
		if (!isLive(UniqConfig.getCluster().ydb_master_malloc_heartbeat_index(index))) {
			return 0L;
		}
		long n = 0;
		for (Map.Entry<Integer, Integer> e : execToIndex.entrySet()) {
			if (e.getValue() == index) {
				n++;
			}
		}
		return n;
	}
}
