package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.ExpiryListener;
import cn.net.valmedor.ObjectCache;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Built on the first LAZY() call, so the timer and check pool exist only once a timed task is
 * submitted.
 */
public class YdbTimeoutSubmitService$Lazy {

	RefreshCheck refreshCheck = new RefreshCheck(5 * 60L);
	private ExpiryListener<Long, YdbTimeoutSubmitService$TimeOutFuture<?>> timeout = new YdbTimeoutSubmitService$Lazy$1(this);

	/**
	 * Every second or so each entry comes back to the listener, which checks it against its task's
	 * own timetout() and puts it back until then.
	 */
	ObjectCache<Long, YdbTimeoutSubmitService$TimeOutFuture<?>> expires_map = new ObjectCache<Long, YdbTimeoutSubmitService$TimeOutFuture<?>>(
			new TimerPools("TimeoutExecutorCompletionService_timeout"),
			(1), timeout);
	/**
	 * Core size 1 with an unbounded queue never grows past one thread, so expiry checks and scans
	 * run one at a time, in order.
	 */
	ThreadPoolExecutor check = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private static Object LOCK = new Object();
	private static YdbTimeoutSubmitService$Lazy LAZYY = null;

	/**
	 * The lock makes concurrent first callers share one instance.
	 */
	public static YdbTimeoutSubmitService$Lazy LAZY() {
		synchronized (LOCK) {
			if (LAZYY == null) {
				LAZYY = new YdbTimeoutSubmitService$Lazy();
			}
			return LAZYY;
		}
	}
}
