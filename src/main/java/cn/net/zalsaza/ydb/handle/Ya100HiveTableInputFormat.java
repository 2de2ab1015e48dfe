package cn.net.zalsaza.ydb.handle;

import org.apache.spark.SparkEnv;

/**
 * Identity of the Spark executor this process runs, as the ydb table splits name it.
 */
public class Ya100HiveTableInputFormat {

	/**
	 * The Spark executor id as a number; the driver (and so Spark local mode, where the executor
	 * is the driver) and a process outside Spark count as executor 0.
	 */
	public static Integer executorId() {
		SparkEnv env = SparkEnv.get();
		String id = env == null ? "driver" : env.executorId();
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
