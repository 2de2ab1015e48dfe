/*
 * Loads values through caller-supplied Callables and caches them in four pool kinds: CachePool and
 * CachePoolTimer hold AsyncValue directly, while SoftCachePool and WeakCachePool hold soft or weak
 * references to it. Each async overload reads its pool's cache first. Only on a miss or a stale
 * value does it take the per-(pool, key) monitor from getLock and read the cache again. It then
 * either returns the stale value while a reload runs on the pool's ThreadPoolLazy, or submits the
 * load through YdbTimeoutSubmitService and waits for it. Every load writes its result back into
 * the cache before returning.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.ObjectCache;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.concurrentlinkedhashmap.EvictionListener;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncGet {

	public static Logger LOG = LoggerFactory.getLogger("zalsaza.AsyncGet");
	
	/**
	 * Lock objects keyed by a two-element list of pool and key, capped at 10240 entries; the
	 * eviction listener does nothing, so an evicted lock is simply replaced by a new object on the
	 * next request for that pair.
	 */
	@SuppressWarnings("resource")
	private static final ConcurrentMap<Object, Object> lockList = new ConcurrentLinkedHashMap.Builder<Object, Object>()
			.maximumWeightedCapacity(10240).listener(new EvictionListener<Object, Object>() {
				@Override
				public void onEviction(Object key, Object value) {
					// do nothing
				}
			}).build();

	/**
	 * 获取锁粒度较大，但不严格禁止同时加锁
	 * LRU不超过10240
	 */
	public static synchronized Object getLock(AsyncGet.CachePool cache, Object sql_key) {
		// Arrays.asList compares and hashes by its elements, so calls with the same pool and an
		// equal key reach the same map entry.
		List<Object> lstkey = Arrays.asList(cache, sql_key);
		Object locko = lockList.get(lstkey);
		if (null == locko) {
			locko = new Object();
		}
		// The lookup and insert run inside a static synchronized method, so two threads asking for
		// the same pair at once get the same object while its entry is held.
		lockList.put(lstkey, locko);
		return locko;
	}
	public static synchronized Object getLock(AsyncGet.WeakCachePool cache, Object sql_key) {
		List<Object> lstkey = Arrays.asList(cache, sql_key);
		Object locko = lockList.get(lstkey);
		if (null == locko) {
			locko = new Object();
		}
		lockList.put(lstkey, locko);
		return locko;
	}
	/**
	 * 获取锁粒度较大，但不严格禁止同时加锁
	 */
	public static synchronized Object getLock(AsyncGet.CachePoolTimer cache, Object sql_key) {
		List<Object> lstkey = Arrays.asList(cache, sql_key);
		Object locko = lockList.get(lstkey);
		if (null == locko) {
			locko = new Object();
		}
		lockList.put(lstkey, locko);
		return locko;
	}

	public static synchronized Object getLock(AsyncGet.SoftCachePool cache, Object sql_key) {
		List<Object> lstkey = Arrays.asList(cache, sql_key);
		Object locko = lockList.get(lstkey);
		if (null == locko) {
			locko = new Object();
		}
		lockList.put(lstkey, locko);
		return locko;
	}

	/**
	 * Loads through the CachePoolTimer under the list ("nonsoft", key), keeping these entries
	 * apart from plain calls on key. Each fresh load is also stored into softCache as a
	 * SoftReference under the bare key.
	 */
	public static Object async(AsyncGet.CachePoolTimer cache, final AsyncGet.SoftCachePool softCache, final Object key,
			final Callable<AsyncGet.AsyncValue> call) throws IOException {
		return async(cache, Arrays.asList("nonsoft", key), new Callable<AsyncGet.AsyncValue>() {

			@Override
			public AsyncGet.AsyncValue call() throws Exception {
				AsyncGet.AsyncValue hg = call.call();
				softCache.CACHE.put(key, new SoftReference<AsyncGet.AsyncValue>(hg));
				return hg;
			}
		});
	}

	/**
	 * Same layering as the CachePoolTimer form, with a CachePool as the hard pool.
	 */
	public static Object async(AsyncGet.CachePool cache, final AsyncGet.SoftCachePool softCache, final Object key,
			final Callable<AsyncGet.AsyncValue> call) throws IOException {
		return async(cache, Arrays.asList("nonsoft", key), new Callable<AsyncGet.AsyncValue>() {

			@Override
			public AsyncGet.AsyncValue call() throws Exception {
				AsyncGet.AsyncValue hg = call.call();
				softCache.CACHE.put(key, new SoftReference<AsyncGet.AsyncValue>(hg));
				return hg;
			}
		});
	}

	/**
	 * Drops key from the soft pool only and returns what its cache's remove returns.
	 */
	public static Object remove(AsyncGet.SoftCachePool cache, Object key){
		return cache.CACHE.remove(key);
	}
	public static Object async(final AsyncGet.SoftCachePool cache, final Object key, Callable<AsyncGet.AsyncValue> call)
			throws IOException {
		AsyncGet.AsyncValue rd = null;
        // A reference whose value the GC has cleared counts as a miss and is logged at debug
        // level; a live hit is written back under the same key.
        SoftReference<AsyncGet.AsyncValue> refs = cache.CACHE.get(key);
        if (refs != null){
            rd = refs.get();
            if (rd == null) {
                if (LOG.isDebugEnabled()){
                    LOG.debug("SoftReference miss " + key.toString() + "," + cache.caller);
                }
            }else {
            	 cache.CACHE.put(key, refs);
            }
        }
        // Missing or stale: serialise on the per-key lock, then read again, since another thread
        // may have finished a load while this one waited.
        if (rd == null || rd.istimeout()) {
			synchronized (getLock(cache, key)) {// 按 key 加锁同步
				 refs = cache.CACHE.get(key);
		        if (refs != null){
		            rd = refs.get();
		        }
				if (rd != null && !rd.istimeout()) {
					return rd.val;
				}
				// IOException from call is rethrown wrapped in a RuntimeException without a
				// report. Other exceptions are reported to the heartbeat under the pool's class
				// name and rethrown as RuntimeException(IOException). A successful result replaces
				// the cache entry.
				Callable<AsyncGet.AsyncValue> f = new Callable<AsyncGet.AsyncValue>() {

					@Override
					public AsyncGet.AsyncValue call() throws Exception {
						AsyncGet.AsyncValue hg = null;
						try {
							hg = call.call();
						} catch (Exception e1) {
							if (e1 instanceof IOException) {
								throw new RuntimeException(e1);
							}
							HeartBeatRunTimeWarnExceptions.reportException(cache.getClass().getSimpleName(), e1);
							throw new RuntimeException(new IOException(e1));
						}
						cache.CACHE.put(key, new SoftReference<AsyncGet.AsyncValue>(hg));
						return hg;
					}
				};
				// Stale but within timeoutSync starts a background reload and serves the old
				// value. With timeout 60000 and timeoutSync 300000, an age of 90000 takes this
				// branch, while an age of 400000 takes the waiting branch below.
				if (rd != null && !rd.istimeoutSync()) {
					cache.LAZY.get().execute(new AsyncGet.WithNameCall(f, cache.caller, cache.task_timeout));
					// Restarting the age must follow the submit, so callers arriving during the
					// reload see a fresh value and return at the first check.
					rd.fresh();
					return rd.val;
				}
				else {
					// Missing or past timeoutSync: submit the load and block for its result. Any
					// failure here, including a wrapped load exception, is reported and thrown as
					// an IOException.
					YdbTimeoutSubmitService<AsyncGet.AsyncValue> looup = new YdbTimeoutSubmitService<AsyncGet.AsyncValue>(cache.LAZY.get());
					looup.submit(new AsyncGet.WithNameCall(f, cache.caller, cache.task_timeout));
					try {
						rd = looup.take().get();
					} catch (Throwable e1) {
						HeartBeatRunTimeWarnExceptions.reportException("SoftCachePool", e1);
						throw new IOException(e1);
					}

				}
			}
		}
		// Reached either with a fresh hit from the first read or with the value the waited load
		// returned.
		return rd.val;

	}
	/**
	 * Same flow as the SoftCachePool form, but with WeakReferences. When ref is non-null, it
	 * receives the value under refKey on every return except the background-reload return.
	 */
	public static Object async(final AsyncGet.WeakCachePool weakCache, final Object key, Object refKey, final AsyncGet.callbackRef ref, Callable<AsyncGet.AsyncValue> call)
			throws IOException {
		AsyncGet.AsyncValue rd = null;
        WeakReference<AsyncGet.AsyncValue> refs = weakCache.CACHE.get(key);
        if (refs != null){
            rd = refs.get();
            if (rd == null) {
                if (LOG.isDebugEnabled()){
                    LOG.debug("SoftReference miss " + key.toString() + "," + weakCache.caller);
                }
            }else {
            	weakCache.CACHE.put(key, refs);
            }
        }
        if (rd == null || rd.istimeout()) {
			synchronized (getLock(weakCache, key)) {// 按 key 加锁同步
				 refs = weakCache.CACHE.get(key);
		        if (refs != null){
		            rd = refs.get();
		        }
				// A recheck that finds a fresh value skips the load and falls through to the
				// callback instead of returning at once.
				if (rd == null || rd.istimeout()) {
				Callable<AsyncGet.AsyncValue> f = new Callable<AsyncGet.AsyncValue>() {

					@Override
					public AsyncGet.AsyncValue call() throws Exception {
						AsyncGet.AsyncValue hg = null;
						try {
							hg = call.call();
						} catch (Exception e1) {
							if (e1 instanceof IOException) {
								throw new RuntimeException(e1);
							}
							HeartBeatRunTimeWarnExceptions.reportException(weakCache.getClass().getSimpleName(), e1);
							throw new RuntimeException(new IOException(e1));
						}
						// A WeakReference keeps the value cached only while something outside the
						// cache still references it.
						weakCache.CACHE.put(key, new WeakReference<AsyncGet.AsyncValue>(hg));
						return hg;
					}
				};
				if (rd != null && !rd.istimeoutSync()) {
					weakCache.LAZY.get().execute(new AsyncGet.WithNameCall(f, weakCache.caller, weakCache.task_timeout));
					rd.fresh();
					return rd.val;
				}
				else {
					YdbTimeoutSubmitService<AsyncGet.AsyncValue> looup = new YdbTimeoutSubmitService<AsyncGet.AsyncValue>(weakCache.LAZY.get());
					looup.submit(new AsyncGet.WithNameCall(f, weakCache.caller, weakCache.task_timeout));
					try {
						rd = looup.take().get();
					} catch (Throwable e1) {
						HeartBeatRunTimeWarnExceptions.reportException("WeakCachePool", e1);
						throw new IOException(e1);
					}

				}}
			}
		}
		if(ref!=null && rd!=null ){
			ref.last(refKey, rd);
		}
		return rd.val;

	}
	/**
	 * Same flow as the SoftCachePool form, but values are held directly, so a cached value cannot
	 * be lost to a cleared reference.
	 */
	public static Object async(final AsyncGet.CachePoolTimer cache, final Object key, Callable<AsyncGet.AsyncValue> call)
			throws IOException {
		AsyncGet.AsyncValue rd = cache.CACHE.get(key);
        if (rd!=null)
    	cache.CACHE.put(key, rd);
        if (rd == null || rd.istimeout()) {
			synchronized (getLock(cache, key)) {// 按 key 加锁同步
		        rd = cache.CACHE.get(key);
				if (rd != null && !rd.istimeout()) {
					return rd.val;
				}
				Callable<AsyncGet.AsyncValue> f = new Callable<AsyncGet.AsyncValue>() {

					@Override
					public AsyncGet.AsyncValue call() throws Exception {
						AsyncGet.AsyncValue hg = null;
						try {
							hg = call.call();
						} catch (Exception e1) {
							if (e1 instanceof IOException) {
								throw new RuntimeException(e1);
							}
							HeartBeatRunTimeWarnExceptions.reportException(cache.getClass().getSimpleName(), e1);
							throw new RuntimeException(new IOException(e1));
						}
						cache.CACHE.put(key, hg);
						return hg;
					}
				};
				if (rd != null && !rd.istimeoutSync()) {
					cache.LAZY.get().execute(new AsyncGet.WithNameCall(f, cache.caller, cache.task_timeout));
					rd.fresh();
					return rd.val;
				}
				else {
					
					YdbTimeoutSubmitService<AsyncGet.AsyncValue> looup = new YdbTimeoutSubmitService<AsyncGet.AsyncValue>(cache.LAZY.get());
					looup.submit(new AsyncGet.WithNameCall(f, cache.caller, cache.task_timeout));
					try {
						rd = looup.take().get();
					} catch (Throwable e1) {
						HeartBeatRunTimeWarnExceptions.reportException("CachePool", e1);
						throw new IOException(e1);
					}

				}
			}
		}
		return rd.val;

	}

	/**
	 * Identical steps to the CachePoolTimer form; the pools differ in the scheduler behind their
	 * cache and in how the task timeout is set.
	 */
	public static Object async(final AsyncGet.CachePool cache, final Object key, Callable<AsyncGet.AsyncValue> call)
			throws IOException {
		AsyncGet.AsyncValue rd = cache.CACHE.get(key);
        if (rd!=null)
    	cache.CACHE.put(key, rd);
        if (rd == null || rd.istimeout()) {
			synchronized (getLock(cache, key)) {// 按 key 加锁同步
		        rd = cache.CACHE.get(key);
				if (rd != null && !rd.istimeout()) {
					return rd.val;
				}
				Callable<AsyncGet.AsyncValue> f = new Callable<AsyncGet.AsyncValue>() {

					@Override
					public AsyncGet.AsyncValue call() throws Exception {
						AsyncGet.AsyncValue hg = null;
						try {
							hg = call.call();
						} catch (Exception e1) {
							if (e1 instanceof IOException) {
								throw new RuntimeException(e1);
							}
							HeartBeatRunTimeWarnExceptions.reportException(cache.getClass().getSimpleName(), e1);
							throw new RuntimeException(new IOException(e1));
						}
						cache.CACHE.put(key, hg);
						return hg;
					}
				};
				if (rd != null && !rd.istimeoutSync()) {
					cache.LAZY.get().execute(new AsyncGet.WithNameCall(f, cache.caller, cache.task_timeout));
					rd.fresh();
					return rd.val;
				}
				else {
					
					YdbTimeoutSubmitService<AsyncGet.AsyncValue> looup = new YdbTimeoutSubmitService<AsyncGet.AsyncValue>(cache.LAZY.get());
					looup.submit(new AsyncGet.WithNameCall(f, cache.caller, cache.task_timeout));
					try {
						rd = looup.take().get();
					} catch (Throwable e1) {
						HeartBeatRunTimeWarnExceptions.reportException("CachePool", e1);
						throw new IOException(e1);
					}

				}
			}
		}
		return rd.val;

	}

	/**
	 * A loaded value with its age limits in milliseconds. Past timeout it is stale: AsyncGet still
	 * serves it while a reload runs in the background, until it is also past timeoutSync, after which
	 * callers wait for the reload. The two-argument form has no such grace (timeoutSync = timeout).
	 */
	public static class AsyncValue {
		/**
		 * The payload that every async overload finally returns.
		 */
		public Object val;
		private final long timeout;
		private final long timeoutSync;
		/**
		 * Set at construction and by fresh; volatile, so a fresh on one thread is seen by other
		 * threads computing age.
		 */
		private volatile long ts = MillisecondClock.CLOCK.now();

		public AsyncValue(Object val, long timeout) {
			this(val, timeout, timeout);
		}

		public AsyncValue(Object val, long timeout, long timeoutSync) {
			this.val = val;
			this.timeout = timeout;
			this.timeoutSync = timeoutSync;
		}

		private long age() {
			return MillisecondClock.CLOCK.now() - ts;
		}

		/**
		 * Strictly greater, so a value exactly timeout ms old still counts as fresh. With
		 * Long.MAX_VALUE, as AsyncFunc uses, the age can never exceed it.
		 */
		public boolean istimeout() {
			return age() > timeout;
		}

		public boolean istimeoutSync() {
			return age() > timeoutSync;
		}

		/**
		 * Restarts the age, so callers that come while a background reload runs do not start another.
		 */
		public void fresh() {
			ts = MillisecondClock.CLOCK.now();
		}
	}

	/**
	 * Like CachePoolTimer, but its ObjectCache runs on the shared CacheConfig timer.
	 */
	public static class CachePool {
		public ObjectCache<Object, AsyncValue> CACHE;
		/**
		 * Fixed at 3600 and handed to each WithNameCall as its timetout().
		 */
		int task_timeout = 60 * 60;
		String caller;

		public ThreadPoolLazy LAZY;

		public CachePool(int threadsNum, int maxHashMapSize, int expire_time, String caller) {
			this.caller = caller;
			CACHE = new ObjectCache<Object, AsyncValue>(maxHashMapSize, CacheConfig.getInstance().scheduler,
					expire_time, null, null);
			// The same executor runs both background reloads and the loads callers wait on.
			LAZY = new ThreadPoolLazy(threadsNum, this.caller);
		}
	}

	/**
	 * Like CachePoolTimer, but it stores SoftReferences: the GC may clear a value under memory
	 * pressure, and async then treats it as a miss.
	 */
	public static class SoftCachePool {
		public ObjectCache<Object, SoftReference<AsyncValue>> CACHE;
		/**
		 * Stays 0 unless the five-argument constructor sets it.
		 */
		int task_timeout = 0;
		String caller;

		public ThreadPoolLazy LAZY;

		/** YdbImport's form: no task timeout. */
		public SoftCachePool(int threadsNum, int maxHashMapSize, int expire_time, String caller) {
			this(threadsNum, maxHashMapSize, expire_time, 0, caller);
		}

		public SoftCachePool(int threadsNum, int maxHashMapSize, int expire_time, int task_timeout, String caller) {
			this.task_timeout = task_timeout;
			this.caller = caller;
			CACHE = new ObjectCache<Object, SoftReference<AsyncValue>>(maxHashMapSize,
					new TimerPools("CachePoolTimer_" + this.caller), expire_time, null, null);
			LAZY = new ThreadPoolLazy(threadsNum, this.caller);
		}
	}

	/**
	 * Given the value a WeakCachePool lookup ended with, under the caller's refKey.
	 */
	public interface callbackRef {
		void last(Object key, AsyncValue value);
	}

	/**
	 * A loader that only returns the value: apply gets the number of this load (1 for the first) and
	 * its result is kept until the pool's cache lets it expire.
	 */
	public static abstract class AsyncFunc<T> implements Callable<AsyncValue> {
		/**
		 * Counts calls on this instance, so apply sees 1, 2, 3 and so on across reloads, even when
		 * loads run on different threads.
		 */
		private final AtomicInteger loads = new AtomicInteger(0);

		public abstract T apply(Integer load) throws Throwable;

		@Override
		public AsyncValue call() throws Exception {
			try {
				// A timeout of Long.MAX_VALUE never goes stale, so async reloads only after the
				// entry has left the cache or its reference has been cleared.
				return new AsyncValue(apply(loads.incrementAndGet()), Long.MAX_VALUE);
			} catch (Exception e) {
				throw e;
			} catch (Throwable e) {
				throw new Exception(e);
			}
		}
	}

	/**
	 * Pool holding AsyncValue directly, with its own expiry timer named after caller and a
	 * ThreadPoolLazy for loads.
	 */
	public static class CachePoolTimer {
		public ObjectCache<Object, AsyncGet.AsyncValue> CACHE;
		int task_timeout = 0;
		String caller;
	
		public ThreadPoolLazy LAZY;
		public CachePoolTimer(
				int threadsNum,
				int maxHashMapSize,
				int expire_time,int task_timeout, String caller) {
			super();
			this.task_timeout  = task_timeout;
			this.caller = caller;
		
			CACHE = new ObjectCache<Object, AsyncGet.AsyncValue>(maxHashMapSize, new TimerPools("CachePoolTimer_"+this.caller), expire_time,null,null);
			LAZY = new ThreadPoolLazy(threadsNum, this.caller);
		}
		public AsyncGet.AsyncValue remove(Object key){
			return CACHE.remove(key);
		}
		public int getSize() {
			return CACHE.size();
		}
	}

	public static class WeakCachePool {
		public ObjectCache<Object, WeakReference<AsyncGet.AsyncValue>> CACHE;
		int task_timeout = 0;
		/**
		 * Starts at 10240 but is replaced by maxHashMapSize in the constructor; getLruSize reports
		 * it.
		 */
		private int lruSize =10240;
		String caller;
	
		public int getLruSize() {
			return lruSize;
		}
		public ThreadPoolLazy LAZY;
		public WeakCachePool(
				int threadsNum,
				int maxHashMapSize,
				int expire_time,int task_timeout, String caller) {
			super();
			this.task_timeout  = task_timeout;
			this.caller = caller;
			this.lruSize = maxHashMapSize;
		
			CACHE = new ObjectCache<Object, WeakReference<AsyncGet.AsyncValue>>(maxHashMapSize, new TimerPools("CachePoolTimer_"+this.caller), expire_time,null,null);
			LAZY = new ThreadPoolLazy(threadsNum, this.caller);
		}
		public WeakReference<AsyncGet.AsyncValue> remove(Object key){
			return CACHE.remove(key);
		}
		public int getSize() {
			return CACHE.size();
		}
	}

	/**
	 * A load named after its pool, with the pool's task timeout. It is submitted through
	 * YdbTimeoutSubmitService when the caller waits, or run as a plain Runnable for a background
	 * reload (whose failure is only logged: the stale value stays).
	 */
	public static class WithNameCall implements YdbTimeoutSubmitService.CallableWithName<AsyncGet.AsyncValue>, Runnable {
		private final Callable<AsyncGet.AsyncValue> call;
		private final String caller;
		private final int task_timeout;
		/**
		 * Stays at -1 until call starts. Before that, getStartTs returns the current time, so a
		 * task that has not started reads as just started.
		 */
		private final AtomicLong ts = new AtomicLong(-1);

		public WithNameCall(Callable<AsyncGet.AsyncValue> call, String caller, int task_timeout) {
			this.call = call;
			this.caller = caller;
			this.task_timeout = task_timeout;
		}

		@Override
		public AsyncGet.AsyncValue call() throws Exception {
			// The start time is recorded before the load runs, so it measures the whole load.
			ts.set(MillisecondClock.CLOCK.now());
			return call.call();
		}

		@Override
		public void run() {
			try {
				// As a Runnable, a failure is only logged and the cache entry is left as it was.
				call();
			} catch (Throwable e) {
				AsyncGet.LOG.error("async reload " + caller, e);
			}
		}

		@Override
		public int timetout() {
			return task_timeout;
		}

		@Override
		public int warntimetout() {
			return 0;
		}

		@Override
		public String debugmsg() {
			return "AsyncGet_" + caller;
		}

		@Override
		public long getStartTs() {
			return ts.get() > 0 ? ts.get() : MillisecondClock.CLOCK.now();
		}
	}
}
