/*
 * Exercises executor bookkeeping that lives in static state: ExecutorStats.executors and cores are
 * atomic counters that the tests save and restore around their changes, ExecutorIndexer hands each
 * port an index and tracks the load on it, and computeSplits turns registered worker heartbeats
 * into HiveInputSplit objects. Each split is checked for the port, the inner YSQL statement, the
 * column types and the global id that it carries.
 */
package cn.net.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbMonitorInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.spark.SparkEnv;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Spark-side split logic: executor counts from the master, executor indexes dealt and kept,
 * one split per worker heartbeat carrying the YSQL statement.
 */
public class ExecutorStatsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.base();
	}

	@Test
	public void localMasterIsOneExecutorWithItsCores() {
		// The test runs only when no SparkEnv is active in this JVM.
		Assume.assumeTrue(SparkEnv.get() == null);
		// init overwrites the shared counters, so their old values are saved here and put back in
		// finally for the other tests.
		int e = ExecutorStats.executors.get(), c = ExecutorStats.cores.get();
		try {
			JobConf job = new JobConf(false);
			job.set("spark.master", "local[3]");
			ExecutorStats.init(job);
			// local[3] counts as one executor with 3 cores, while local[*] takes the processor
			// count of this machine.
			assertEquals(1, ExecutorStats.getNumExecutors(job));
			assertEquals(3, ExecutorStats.getNumCores(job));
			job.set("spark.master", "local[*]");
			ExecutorStats.init(job);
			assertEquals(Runtime.getRuntime().availableProcessors(), ExecutorStats.getNumCores(job));
		} finally {
			ExecutorStats.executors.set(e);
			ExecutorStats.cores.set(c);
		}
	}

	@Test
	public void indexesAreDealtKeptAndSharedWhenAllAreHeld() {
		int e = ExecutorStats.executors.get();
		try {
			// A high executor count leaves plenty of free indexes, so 9001 and 9002 get different
			// ones.
			ExecutorStats.executors.set(1000);
			int a = ExecutorIndexer.indexOf(9001);
			int b = ExecutorIndexer.indexOf(9002);
			assertNotEquals(a, b);
			// Asking again for the same port returns its kept index, and b has load 1 because only
			// port 9002 holds it.
			assertEquals(a, (int) ExecutorIndexer.indexOf(9001));
			assertEquals(1L, ExecutorIndexer.loadOf(b));
			// the lowest free index goes first, so 1..b are all held now
			ExecutorStats.executors.set(b);
			// Once every index is held, a new port shares one: 9003 % b + 1, so for b = 2 it is 2,
			// whose load then rises to at least 2.
			int c = ExecutorIndexer.indexOf(9003);
			assertEquals(9003 % b + 1, c);
			assertTrue(ExecutorIndexer.loadOf(c) >= 2);
		} finally {
			ExecutorStats.executors.set(e);
		}
	}

	static void heartbeat(int port, int index) throws Exception {
		YdbWorkInfo w = new YdbWorkInfo(port, new ArrayList<Integer>(), index, index, 1L);
		UniqConfig.getCluster().ydb_work_heartbeat("127.0.0.1:" + port, w, new YdbMonitorInfo(port, new ArrayList<Integer>(), index, index, 1L));
	}

	@Test
	public void oneSplitPerWorkerCarryingTheYsqlStatement() throws Exception {
		heartbeat(61901, 901);
		heartbeat(61902, 902);
		// The pause makes the third heartbeat later; it reuses index 901 with port 61903, and the
		// split for 901 must carry that later port.
		Thread.sleep(5);
		heartbeat(61903, 901);
		JobConf job = new JobConf(false);
		job.set(ConfigInitializer.QUERY_KEY, "select * from t where YSQL('from t','select name,age from t where age>1','segment')");
		job.set("columns.types", "string:bigint");
		// assignGlobalId stores an id in the job; loadGlobalId reads it back for comparison with
		// the split.
		SqlParser.assignGlobalId(job);
		HashMap<Integer, HiveInputSplit> mine = new HashMap<Integer, HiveInputSplit>();
		for (InputSplit s : ExecutorStats.computeSplits(job, 1)) {
			HiveInputSplit h = (HiveInputSplit) s;
			// Other workers may already be registered, so only 901 and 902 are checked, and put
			// returning null proves each appears just once.
			if (h.index == 901 || h.index == 902) {
				assertEquals(null, mine.put(h.index, h));
			}
		}
		assertEquals(2, mine.size());
		assertEquals(61903, mine.get(901).port);
		assertEquals("select name,age from t where age>1", mine.get(902).sql);
		assertEquals("string:bigint", mine.get(902).columnTypes);
		assertEquals(SqlParser.loadGlobalId(job), mine.get(901).globalId);
	}
}
