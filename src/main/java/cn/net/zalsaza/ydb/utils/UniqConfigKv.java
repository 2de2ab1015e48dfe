package cn.net.zalsaza.ydb.utils;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;

/**
 * The settings sources UniqConfig reads from.
 */
public class UniqConfigKv {

	/**
	 * Over a map (the YAML config).
	 */
	public static class HashMapKVget implements ConfigKVget {
		private final Map map;

		public HashMapKVget(Map map) {
			this.map = map;
		}

		@Override
		public Object get(String key) {
			return map.get(key);
		}

		@Override
		public void set(String key, Object value) {
			map.put(key, value);
		}
	}

	/**
	 * Over whichever source the settings came in: a map, a SparkConf or a Hadoop Configuration.
	 * Reads go to the live object.
	 */
	public static class MixKVget implements ConfigKVget {
		private Map map;
		private SparkConf sparkConf;
		private Configuration hadoopConf;

		public MixKVget(Map map) {
			this.map = map;
		}

		public MixKVget(SparkConf sparkConf) {
			this.sparkConf = sparkConf;
		}

		public MixKVget(Configuration hadoopConf) {
			this.hadoopConf = hadoopConf;
		}

		@Override
		public Object get(String key) {
			if (sparkConf != null) {
				return sparkConf.contains(key) ? sparkConf.get(key) : null;
			}
			if (hadoopConf != null) {
				return hadoopConf.get(key);
			}
			return map.get(key);
		}

		@Override
		public void set(String key, Object value) {
			if (sparkConf != null) {
				sparkConf.set(key, String.valueOf(value));
			} else if (hadoopConf != null) {
				hadoopConf.set(key, String.valueOf(value));
			} else {
				map.put(key, value);
			}
		}
	}
}
