package com.alipay.bluewhale.core.cluster;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.WorkerRegistry;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.List;

import org.junit.Test;

public class YdbSingleNodeClusterStateTest {

	@Test
	public void greenModeClusterKeepsWorkerAndMasterHeartbeats() throws Exception {
		UniqConfig.initByYamlConf();
		StormClusterState cluster = UniqConfig.getCluster();
		assertTrue(cluster instanceof YdbSingleNodeClusterState);

		long start = System.currentTimeMillis();
		int port = UniqConfig.SlaveMinPort() + UniqConfig.SlavePort();
		YdbWorkInfo worker = new YdbWorkInfo(port, WorkerRegistry.localAddress(), 1, 1, start);
		cluster.ydb_work_heartbeat("worker_1", worker, new YdbMonitorInfo(port, WorkerRegistry.localAddress(), 1, 1, start));
		List<YdbWorkInfo> workers = cluster.ydb_workList();
		assertTrue(workers.contains(worker));

		YdbWorkInfo master = new YdbWorkInfo(1210, WorkerRegistry.localAddress(), 0, 0, start);
		YdbMonitorInfo monitor = new YdbMonitorInfo(1210, WorkerRegistry.localAddress(), 0, 0, start);
		cluster.ydb_master_heartbeat("ya100_master_task", master, monitor);
		assertSame(master, cluster.ydb_master_heartbeat("ya100_master_task"));
		assertSame(monitor, cluster.ydb_master_heartbeat_monitor("ya100_master_task"));
		// the master is not a worker
		assertTrue(!cluster.ydb_workList().contains(master));
	}
}
