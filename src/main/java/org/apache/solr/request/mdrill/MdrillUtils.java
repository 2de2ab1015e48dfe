package org.apache.solr.request.mdrill;

import cn.net.valmedor.LeafReaderCacheHolder;
import cn.net.valmedor.ObjectCache;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

/**
 * The project's group-by helpers (not part of Solr).
 */
public class MdrillUtils {
	/**
	 * Whether a facet.cross.sort.fl entry takes part in ordering groups: every named field does,
	 * blank entries do not.
	 */
	public static boolean isNeedSortInsegmentGroupby(String field) {
		return field != null && field.trim().length() > 0;
	}

	/**
	 * The segment readers a select keeps between its stages, keyed by core path and crc key.
	 */
	public static ObjectCache<String, YdbLeafReader[]> CRC_CACHE_SIZEMap() {
		return LeafReaderCacheHolder.getInstance().cache;
	}
}
