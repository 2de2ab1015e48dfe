/*
 * Copies each property a Hadoop Configuration yields from its iterator, either into a plain String
 * map or into a new Configuration, leaving the source unchanged.
 */
package cn.net.zalsaza.ydb.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class HadoopConfClone {
	public static Map<String, String> clone2Map(Configuration conf) {
		Map<String, String> resultConf = new HashMap<String, String>();
		for (@SuppressWarnings("rawtypes")
		Iterator iter = conf.iterator(); iter.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iter
					.next();
			resultConf.put(entry.getKey(), entry.getValue());
		}
		return resultConf;
	}

	public static Configuration clone2Conf(Configuration conf) {
		// new Configuration() loads Hadoop's default resources, so the copy holds those plus the
		// copied properties, with copied values winning on matching keys.
		Configuration resultConf = new Configuration();
		for (@SuppressWarnings("rawtypes")
		Iterator iter = conf.iterator(); iter.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iter
					.next();
			resultConf.set(entry.getKey(), entry.getValue());
		}
		return resultConf;
	}
}
