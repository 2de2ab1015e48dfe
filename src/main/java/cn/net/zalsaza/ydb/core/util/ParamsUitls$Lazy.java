package cn.net.zalsaza.ydb.core.util;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.UniqConfig;

/**
 * The caches of ParamsUitls: filter results (POOL) and segment maxDoc (POOLCount).
 */
public class ParamsUitls$Lazy {
	public AsyncGet.CachePoolTimer POOL = new AsyncGet.CachePoolTimer(UniqConfig.INSTANCE().FqCacheThreads(),
			UniqConfig.INSTANCE().FqCacheSize(), (int) UniqConfig.INSTANCE().FQCacheTimes(), 3600, "ParamsUitls_fq");
	public AsyncGet.CachePoolTimer POOLCount = new AsyncGet.CachePoolTimer(UniqConfig.INSTANCE().FqCacheCountThreads(),
			UniqConfig.INSTANCE().FqCacheCountSize(), 20 * 60, 3600, "ParamsUitls_fq_count");

	private static Object LOCK = new Object();
	private static ParamsUitls$Lazy LAZYY = null;

	public static ParamsUitls$Lazy LAZY() {
		synchronized (LOCK) {
			if (LAZYY == null) {
				LAZYY = new ParamsUitls$Lazy();
			}
			return LAZYY;
		}
	}
}
