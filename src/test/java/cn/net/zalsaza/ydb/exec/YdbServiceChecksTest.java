/*
 * Tests the decision rules of the GC, shard and SQL check servers. It covers the low-memory test
 * and run counters of the GC and shard checks, the shard check's search for an index that no
 * worker heartbeat reports, and the SQL check's heartbeat age limit. The counters live on the
 * classes, so each counting test first calls countCheck(false) to clear any count left by earlier
 * calls. The shard test changes the JVM-wide executor count and cluster state, and restores both
 * in a finally block.
 */
package cn.net.zalsaza.ydb.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.DownloadServlet;
import cn.net.valmedor.ExecutorIndexer;
import cn.net.valmedor.ExecutorStats;
import cn.net.valmedor.StorageTestSupport;
import cn.net.valmedor.WorkerRegistry;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.MemInfo;
import com.alipay.bluewhale.core.cluster.YdbMonitorInfo;
import com.alipay.bluewhale.core.cluster.YdbSingleNodeClusterStateTest;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class YdbServiceChecksTest {

	@Test
	public void gcCheckEndsOnlyAfterTwentyOneLowMemoryChecksInARow() {
		// this test JVM has plenty of heap free
		assertFalse(YdbServiceGCCheckServer.isLowMemory(MemInfo.getFreePercent()));
		// 4.9 percent free counts as low memory; only that 4.9 lies below the threshold is pinned
		// here.
		assertTrue(YdbServiceGCCheckServer.isLowMemory(4.9));

		YdbServiceGCCheckServer.countCheck(false);
		// Twenty low checks in a row still return false; the twenty-first, just below, returns
		// true.
		for (int i = 0; i < 20; i++) {
			assertFalse(YdbServiceGCCheckServer.countCheck(true));
		}
		assertTrue(YdbServiceGCCheckServer.countCheck(true));
		// one healthy check clears the count
		assertFalse(YdbServiceGCCheckServer.countCheck(false));
		// After the reset, a single low check is again far from the limit.
		assertFalse(YdbServiceGCCheckServer.countCheck(true));
	}

	@Test
	public void shardCheckEndsAfterFiveMissesInARow() {
		YdbServiceShardCheckServer.countCheck(false);
		// Four misses in a row return false; the fifth returns true.
		for (int i = 0; i < 4; i++) {
			assertFalse(YdbServiceShardCheckServer.countCheck(true));
		}
		assertTrue(YdbServiceShardCheckServer.countCheck(true));
		assertFalse(YdbServiceShardCheckServer.countCheck(false));
	}

	@Test
	public void shardCheckFindsAnIndexHeldByAnExecutorWithoutWorkerHeartbeat() throws Exception {
		StorageTestSupport.base();
		// the cluster state is the JVM's: take the first index no worker reports as the last one
		Set<Integer> reported = new HashSet<Integer>();
		for (YdbWorkInfo w : DownloadServlet.workInfos()) {
			reported.add(w.indexId);
		}
		// n is the smallest positive index id that no worker reports; for example, reported
		// {1,2,4} gives n = 3.
		int n = 1;
		while (reported.contains(n)) {
			n++;
		}
		// The executor count is shared by the JVM, so its old value is kept and put back in the
		// finally block.
		int executors = ExecutorStats.executors.get();
		try {
			ExecutorStats.executors.set(n);
			// n executors take the indexes 1..n
			for (int i = 0; i < n; i++) {
				ExecutorIndexer.indexOf(770000 + i);
			}
			StringBuffer cus = new StringBuffer();
			assertTrue(YdbServiceShardCheckServer.IsSqlException(cus));
			// IsSqlException appends each unreported index followed by a space, here only n.
			assertEquals(n + " ", cus.toString());

			long now = System.currentTimeMillis();
			// A heartbeat that reports index n leaves no taken index unreported, so the check now
			// returns false and appends nothing.
			UniqConfig.getCluster().ydb_work_heartbeat("shardcheck_worker",
					new YdbWorkInfo(51999, WorkerRegistry.localAddress(), 770000, n, now),
					new YdbMonitorInfo(51999, WorkerRegistry.localAddress(), 770000, n, now));
			cus = new StringBuffer();
			assertFalse(YdbServiceShardCheckServer.IsSqlException(cus));
			assertEquals("", cus.toString());
		} finally {
			ExecutorStats.executors.set(executors);
			// The fake worker is removed so later tests see the cluster as it was.
			YdbSingleNodeClusterStateTest.forgetWorker("shardcheck_worker");
		}
	}

	@Test
	public void sqlCheckEndsWhenTheLastHeartbeatIsOlderThanTheLimit() {
		// The boundary is 600 times 1000: an age of 600000 is not dead and 600001 is, so the
		// comparison is strict.
		assertFalse(YdbServiceSqlCheckServer.isSqlDead(600000, 600));
		assertTrue(YdbServiceSqlCheckServer.isSqlDead(600001, 600));
	}
}
