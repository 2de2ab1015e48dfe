package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The pools that run the SQL requests of the HTTP front end over JDBC (ydb.request.http.threads
 * threads each): one for queries answered at once, one at low priority for long ones such as
 * uploads (isLow true).
 */
public class SqlRequestQueue {
	public static final AtomicLong requestIdSeq = new AtomicLong(0);

	private static AutoShutdownPool POOL = null;
	private static AutoShutdownPool POOL_LOW = null;
	private static YdbTimeoutSubmitService<Object> SERVICE = null;
	private static YdbTimeoutSubmitService<Object> SERVICE_LOW = null;

	/** Makes the pools on first use. */
	public static synchronized void prepare() {
		if (POOL == null) {
			POOL = NamedThreadPool.createWithName_PoolFix(UniqConfig.INSTANCE().getHttpThreads(), "SqlRequestQueue");
			POOL_LOW = NamedThreadPool.createWithNameLow_PoolFix(UniqConfig.INSTANCE().getHttpThreads(), "SqlRequestQueue_low");
			SERVICE = new YdbTimeoutSubmitService<Object>(POOL);
			SERVICE_LOW = new YdbTimeoutSubmitService<Object>(POOL_LOW);
		}
	}

	/** A service of its own on the shared pool, so the caller takes back only its own results. */
	public static YdbTimeoutSubmitService newSubmitService(boolean isLow) {
		prepare();
		return new YdbTimeoutSubmitService<Object>(isLow ? POOL_LOW : POOL);
	}

	/** The shared service, for requests whose results nobody takes back. */
	public static YdbTimeoutSubmitService getInstance(boolean isLow) {
		prepare();
		return isLow ? SERVICE_LOW : SERVICE;
	}
}
