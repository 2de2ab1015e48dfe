/*
 * Holds the process-wide caches and worker pool for loading doc values, reached through the lazily
 * created singleton. rowIdCache keeps the uuid and tag numbers that DocValues2 assigns, and the
 * two weak pools hold loaded field readers and ordinal readers. submitAndWait runs a task on a
 * two-thread pool and blocks until it is done, while getPool asks that pool to renew itself
 * whenever cleanCheck fires.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.RefreshCheck;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class DocValuesCaches {
	public ObjectCache<List<Object>, Long> rowIdCache = new ObjectCache<List<Object>, Long>(
			UniqConfig.INSTANCE().rowIdCacheSize(), new TimerPools(
					"ydbdoc_values_rowid_IndexKey"), UniqConfig.INSTANCE()
					.rowIdCacheSizesecs(), null, null);
	public AsyncGet.WeakCachePool nonSoftDocValuesPool = new AsyncGet.WeakCachePool(2,
			UniqConfig.INSTANCE().DocValuesSizeBIG(), UniqConfig.INSTANCE()
					.DocValuesSizeBIGTimeout(), 60 * 60, "YdbDocValues_nonsoft");
	public AsyncGet.WeakCachePool ordDocValuesPool = new AsyncGet.WeakCachePool(2, UniqConfig
			.INSTANCE().DocValueOrdSizeSoft(), UniqConfig.INSTANCE()
			.DocValuesSizeBIGTimeout(), 60 * 60, "YdbDocValues_ord");
	public AutoShutdownPool singleThreadPool = NamedThreadPool
			.createWithNameHigh_PoolFix(2, "YdbDocValues_single_threads");

	/**
	 * The interval comes from config and is clamped to at least 1.
	 */
	public RefreshCheck cleanCheck = new RefreshCheck(Math.max(
			UniqConfig.INSTANCE().YdbDocvaluesThreadLocalClean(), 1L));
	private AtomicLong cleanCount = new AtomicLong(0);
	private Object cleanLock = new Object();
	/**
	 * Under cleanLock, each time cleanCheck reports it is due, this logs a numbered clean message
	 * and calls getAutoFinalizePool(true), then returns the same pool object.
	 */
	private AutoShutdownPool getPool() {
		synchronized (cleanLock) {
			if (this.cleanCheck.check()) {
				long c = this.cleanCount.incrementAndGet();
				DocValues2.logger.info("ydb_docvalues_clean_thread_" + c);
				this.singleThreadPool.getAutoFinalizePool(true);
			}
			return this.singleThreadPool;
		}
	}
	/**
	 * Submits r with a limit of 60*60*24*7 = 604800 and polls every 10 seconds until its future
	 * comes back. Poll errors are logged and the wait goes on, so the method returns only after
	 * the task's future has been seen complete.
	 */
	public void submitAndWait(Runnable r) {
		YdbTimeoutSubmitService poll = new YdbTimeoutSubmitService(getPool());
		Set<Future<Object>> pending = new HashSet<Future<Object>>();
		pending.add(poll.submitydb("ydb_doc_values_getdocvalues", 60 * 60 * 24
				* 7, new RunnableCallable2<Object>(this,r)));
		while (pending.size() > 0) {
			try {
				Future<Object> complete = poll.poll(10, TimeUnit.SECONDS);
				if (complete != null) {
					pending.remove(complete);
				}
			} catch (Throwable e) {
				DocValues2.logger.error("processSyncRam pending err:", e);
			}
		}
	}

	private static Object instanceLock = new Object();
	private static DocValuesCaches instance = null;

	/**
	 * Synchronized lazy creation: the first call builds the single instance and later calls return
	 * it.
	 */
	public static final DocValuesCaches getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new DocValuesCaches();
			}
			return instance;
		}
	}
}
