package cn.net.zalsaza.ydb.handle;

import java.util.LinkedHashSet;

import org.apache.solr.common.params.SolrParams;

/**
 * The partitions a request reads (ydb.partions), each once, in the order given.
 */
public class YdbUniqPartions {
	public static String[] getPartions(SolrParams params) {
		return getPartions(params.getParams("ydb.partions"));
	}

	/** The given partitions (ydb.partions.overwirte), each once, in the order given. */
	public static String[] getPartions(String[] parts) {
		if (parts == null) {
			return new String[0];
		}
		LinkedHashSet<String> uniq = new LinkedHashSet<String>();
		for (String p : parts) {
			if (p != null && p.trim().length() > 0) {
				uniq.add(p.trim());
			}
		}
		return uniq.toArray(new String[uniq.size()]);
	}
}
