package org.apache.spark.ydb;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.deploy.SparkHadoopUtil;

/**
 * Stand-in for the maker's Spark-side class of the same name, which ServerOnlyInitOnce looks up by
 * name. getDefualKey() hands back the Hadoop configuration of this Spark process (Spark's own,
 * with the spark.hadoop.* settings applied), which the caller then extends with the site files.
 */
public class YdbSerializa {

	public static Configuration getDefualKey() {
		return SparkHadoopUtil.get().conf();
	}
}
