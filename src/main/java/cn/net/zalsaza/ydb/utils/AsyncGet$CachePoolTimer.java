package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.ObjectCache;

/**
 * Pool that holds loaded values directly in an ObjectCache with its own TimerPools. Loads run on a
 * ThreadPoolLazy of threadsNum threads named after caller.
 */
public class AsyncGet$CachePoolTimer {
	public ObjectCache<Object, AsyncGet.AsyncValue> CACHE;
	int task_timeout = 0;
	String caller;
	
	public ThreadPoolLazy LAZY;
	public AsyncGet$CachePoolTimer(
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
