package cn.net.valmedor;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.spark.SparkEnv;

/**
 * Start of the executor side for a job: on an executor, and on the driver when the executors run
 * in this very process (Spark local mode, or Hive without Spark), the worker is brought up
 * (RecordReaderInitializer) so that the job's splits find its heartbeat.
 */
public class TaskInitializer {
	private static Logger LOG = Logger.getLogger("zalsaza.TaskInitializer");

	public static void init(JobConf job, boolean executorSide) {
		if (executorSide || isLocal(job)) {
			RecordReaderInitializer.init(job);
		} else {
			LOG.info("workers start on the executors");
		}
	}

	/** True when the executors are this process: master "local..." or no Spark at all. */
	static boolean isLocal(JobConf job) {
		SparkEnv env = SparkEnv.get();
		String master = env == null ? job.get("spark.master", "") : env.conf().get("spark.master", "");
		return master.isEmpty() || master.startsWith("local");
	}
}
