package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.ObjectCache;

import java.lang.ref.WeakReference;

/**
 * Like CachePoolTimer, but it stores WeakReferences. A value can disappear once nothing else
 * refers to it, and async then treats it as a miss.
 */
public class AsyncGet$WeakCachePool {
	public ObjectCache<Object, WeakReference<AsyncGet.AsyncValue>> CACHE;
	int task_timeout = 0;
	private int lruSize =10240;
	String caller;
	
	public int getLruSize() {
		return lruSize;
	}
	public ThreadPoolLazy LAZY;
	public AsyncGet$WeakCachePool(
			int threadsNum,
			int maxHashMapSize,
			int expire_time,int task_timeout, String caller) {
		super();
		this.task_timeout  = task_timeout;
		this.caller = caller;
		// The 10240 default never survives construction, because it is always replaced by
		// maxHashMapSize.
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
