package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.TimerPools;

/**
 * Shared settings of the caches that bring no timer of their own: one TimerPools drives their
 * expiry.
 */
public class CacheConfig {
	public final TimerPools scheduler = new TimerPools("ObjectCache_shared");

	private static final CacheConfig INSTANCE = new CacheConfig();

	public static CacheConfig getInstance() {
		return INSTANCE;
	}
}
