package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkEnv;

/**
 * Executor counts of the Spark side: how many executors (workers) run and how many cores each
 * has. The driver fills them (InitInputFormat); until then prepare(job) takes them from the job's
 * Spark settings. Split sizing (YdbCombineInputFormat) and worker checks read them here.
 */
public class ExecutorStats {
	private static Logger LOG = Logger.getLogger("zalsaza.ExecutorStats");

	public static final AtomicInteger executors = new AtomicInteger(0);
	public static final AtomicInteger cores = new AtomicInteger(0);

	public static final String SLOTS_PER_CORE = "ydb.combine.slots.per.core";
	public static final String TASKS_PER_SPLIT = "ydb.combine.tasks.per.split";
	public static final String LARGE_MODE = "ydb.combine.large.mode";

	/**
	 * Counts not filled yet are taken from spark.executor.instances / spark.executor.cores (1 each
	 * when unset, as in local mode).
	 */
	public static void prepare(JobConf job) {
		if (executors.get() <= 0) {
			executors.compareAndSet(0, Math.max(1, job.getInt("spark.executor.instances", 1)));
		}
		if (cores.get() <= 0) {
			cores.compareAndSet(0, Math.max(1, job.getInt("spark.executor.cores", 1)));
		}
		LOG.info("executors:" + executors.get() + ",cores:" + cores.get());
	}

	public static int getNodeCount(JobConf job) {
		return executors.get();
	}

	public static int getCoresPerNode(JobConf job) {
		return cores.get();
	}

	/** Splits wanted per core (2 by default). */
	public static int getSlotsPerNode(JobConf job) {
		return Math.max(1, job.getInt(SLOTS_PER_CORE, 2));
	}

	/** How many tasks share one combined split (1 by default). */
	public static int getTasksPerSplit(JobConf job) {
		return Math.max(1, job.getInt(TASKS_PER_SPLIT, 1));
	}

	public static boolean isLargeMode(JobConf job) {
		return job.getBoolean(LARGE_MODE, false);
	}

	/** Number of workers expected to run: one per executor. */
	public static int getWorkerCount() {
		return executors.get();
	}

	/** Executor indexes run from 1 to count(). */
	public static int count() {
		return getWorkerCount();
	}

	/** Executors to deal work to; never 0, so it can divide. */
	public static int slotCount() {
		return Math.max(1, executors.get());
	}

	/**
	 * The driver's counts, from the running Spark settings (the job's when Spark does not run
	 * here): spark.executor.instances executors with spark.executor.cores cores; Spark local mode
	 * ("local[N]", "local[*]") is one executor with N cores (the processors for *).
	 */
	public static void init(JobConf job) {
		SparkEnv env = SparkEnv.get();
		SparkConf conf = env == null ? null : env.conf();
		String master = conf == null ? job.get("spark.master", "") : conf.get("spark.master", "");
		int nExec;
		int nCores;
		Matcher m = Pattern.compile("local\\[(\\d+|\\*)").matcher(master);
		if (master.startsWith("local")) {
			nExec = 1;
			nCores = !m.find() ? 1 : m.group(1).equals("*") ? Runtime.getRuntime().availableProcessors() : Integer.parseInt(m.group(1));
		} else {
			nExec = conf == null ? job.getInt("spark.executor.instances", 1) : conf.getInt("spark.executor.instances", 1);
			nCores = conf == null ? job.getInt("spark.executor.cores", 1) : conf.getInt("spark.executor.cores", 1);
		}
		executors.set(Math.max(1, nExec));
		cores.set(Math.max(1, nCores));
		LOG.info("init executors:" + executors.get() + ",cores:" + cores.get() + ",master:" + master);
	}

	public static int getNumExecutors(JobConf job) {
		return executors.get();
	}

	public static int getNumCores(JobConf job) {
		return cores.get();
	}

	/** YSQL('from ...',' native statement ','segment'): the native statement is the second text. */
	static final Pattern YSQL = Pattern.compile("YSQL\\(\\s*'\\s*from[^']*'\\s*,\\s*'(.*?)'\\s*,\\s*'\\s*segment\\s*'\\s*\\)",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * The native statement a scan runs: the one the statement's YSQL(...) carries, otherwise all
	 * the scanned columns of the table (the job's "columns", the table named by "name" or by the
	 * last folder of the input path).
	 */
	public static String nativeSql(JobConf job) {
		Matcher m = YSQL.matcher(ConfigInitializer.getQuery(job));
		if (m.find()) {
			return m.group(1).trim();
		}
		String table = job.get("name");
		if (table == null) {
			table = FileInputFormat.getInputPaths(job)[0].getName();
		}
		return "select " + job.get("columns") + " from " + table.substring(table.indexOf('.') + 1);
	}

	/**
	 * One split per worker (executor index) that sends its heartbeat, in index order; the latest
	 * heartbeat of an index wins. Each split runs the scan's native statement on its worker.
	 */
	public static InputSplit[] computeSplits(JobConf job, int numSplits) throws IOException {
		TreeMap<Integer, YdbWorkInfo> byIndex = new TreeMap<Integer, YdbWorkInfo>();
		for (YdbWorkInfo w : UniqConfig.getCluster().ydb_workList()) {
			YdbWorkInfo old = byIndex.get(w.indexId);
			if (old == null || old.times < w.times) {
				byIndex.put(w.indexId, w);
			}
		}
		if (byIndex.isEmpty()) {
			throw new IOException("you have worker didn`t start, no ydb worker heartbeat");
		}
		String sql = nativeSql(job);
		long globalId = SqlParser.loadGlobalId(job);
		String types = job.get("columns.types", "");
		List<InputSplit> splits = new ArrayList<InputSplit>();
		for (YdbWorkInfo w : byIndex.values()) {
			splits.add(new HiveInputSplit(w.execId, w.processId, w.hostname, w.localip, w.port, w.indexId, sql, globalId, types));
		}
		LOG.info("computeSplits " + splits.size() + ":" + sql);
		return splits.toArray(new InputSplit[splits.size()]);
	}
}
