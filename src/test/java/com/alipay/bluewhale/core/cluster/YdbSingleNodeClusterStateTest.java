/*
 * Checks the cluster state UniqConfig.getCluster() returns after StorageTestSupport.base(): a
 * YdbSingleNodeClusterState that keeps worker and master heartbeats apart. A worker heartbeat
 * shows up in ydb_workList, and a master heartbeat is returned as the same objects and stays out
 * of that list. The state outlives the test, so the test removes its worker and restores whatever
 * master entry was there before.
 */
package com.alipay.bluewhale.core.cluster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.StorageTestSupport;
import cn.net.valmedor.WorkerRegistry;
import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import org.junit.Test;

public class YdbSingleNodeClusterStateTest {

	/**
	 * The cluster state lives for the whole JVM and the workers it lists are asked by the native
	 * queries: a test takes its own worker heartbeat out again.
	 */
	public static void forgetWorker(String id) {
		// The worker id has to be removed from both the work map and the monitor map.
		YdbSingleNodeClusterState cluster = (YdbSingleNodeClusterState) UniqConfig.getCluster();
		cluster.work.remove(id);
		cluster.monitor.remove(id);
	}

	@Test
	public void greenModeClusterKeepsWorkerAndMasterHeartbeats() throws Exception {
		StorageTestSupport.base();
		StormClusterState cluster = UniqConfig.getCluster();
		assertTrue(cluster instanceof YdbSingleNodeClusterState);
		YdbSingleNodeClusterState single = (YdbSingleNodeClusterState) cluster;
		String masterId = YdbSqlHeartBeat.YA100_MASTER;
		// The current master pair is saved so the finally block can restore it.
		YdbWorkInfo oldMaster = single.master_work.get(masterId);
		YdbMonitorInfo oldMonitor = single.master_monitor.get(masterId);
		try {
			long start = System.currentTimeMillis();
			int port = UniqConfig.SlaveMinPort() + UniqConfig.SlavePort();
			YdbWorkInfo worker = new YdbWorkInfo(port, WorkerRegistry.localAddress(), 1, 1, start);
			cluster.ydb_work_heartbeat("clustertest_worker", worker,
					new YdbMonitorInfo(port, WorkerRegistry.localAddress(), 1, 1, start));
			assertTrue(cluster.ydb_workList().contains(worker));

			YdbWorkInfo master = new YdbWorkInfo(1210, WorkerRegistry.localAddress(), 0, 0, start);
			YdbMonitorInfo monitor = new YdbMonitorInfo(1210, WorkerRegistry.localAddress(), 0, 0, start);
			cluster.ydb_master_heartbeat(masterId, master, monitor);
			// assertSame shows that the stored object itself is returned, not a copy.
			assertSame(master, cluster.ydb_master_heartbeat(masterId));
			assertSame(monitor, cluster.ydb_master_heartbeat_monitor(masterId));
			// the master is not a worker
			assertFalse(cluster.ydb_workList().contains(master));
		} finally {
			forgetWorker("clustertest_worker");
			// With no master before the test, both maps lose the key; otherwise the saved pair is
			// registered again.
			if (oldMaster == null) {
				single.master_work.remove(masterId);
				single.master_monitor.remove(masterId);
			} else {
				cluster.ydb_master_heartbeat(masterId, oldMaster, oldMonitor);
			}
		}
	}
}
