/*
 * Lazily creates and hands out the shard's named thread pools, each sized from a UniqConfig
 * setting the first time it is requested. Every getter synchronizes on one static lock, so
 * concurrent first calls build each pool only once. getIndexPool and getIndexPoolShared return the
 * same index pool. getDriverMergerPool and getMergerPool share one field, so whichever is called
 * first fixes that pool's size and thread name. Both setters have empty bodies and change nothing.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPools {
	public static  Logger logger = LoggerFactory.getLogger("zalsaza.ThreadsYdbShard");

	private static NamedThreadPool.AutoShutdownPool httpMergerPool = null;
	private static NamedThreadPool.AutoShutdownPool requestPool = null;
	private static NamedThreadPool.AutoShutdownPool asyncPool = null;
	private static NamedThreadPool.AutoShutdownPool indexPool = null;
	private static NamedThreadPool.AutoShutdownPool segmentsPool = null;

	private static Object lock = new Object();

	private static WeakHashMap<Long, Object> sessionMap = null;	
	
    public static  NamedThreadPool.AutoShutdownPool getIndexPool()
    {
    	// All pools share this lock, so creating one pool briefly blocks the first call for any
    	// other.
    	synchronized (lock) {
			if (indexPool == null) {
				indexPool = NamedThreadPool.createWithName_PoolCache(UniqConfig
						.INSTANCE().getInvertThreadsPerIndexPool(),
						"YdbShard_execute_index");
			}
			return indexPool;
		}
    	
    }
    
    public static void setIndexPool(NamedThreadPool.AutoShutdownPool indexPool) {
	
    }
    
    public static  NamedThreadPool.AutoShutdownPool getSegmentsPool()
    {
    	
    	synchronized (lock) {
			if (segmentsPool == null) {
				segmentsPool = NamedThreadPool.createWithName_PoolCache(UniqConfig
						.INSTANCE().getInvertThreadsPerSegmentsPool(),
						"YdbShard_execute_sgements");
			}
			return segmentsPool;
		}
    	
    }
    
	
	public static void setIndexPoolShared(NamedThreadPool.AutoShutdownPool indexPool) {
		
    }
	
    public static  NamedThreadPool.AutoShutdownPool getIndexPoolShared()
    {
    	synchronized (lock) {
			// Same field and settings as getIndexPool, so both getters return one pool.
			if (indexPool == null) {
				indexPool = NamedThreadPool.createWithName_PoolCache(UniqConfig
						.INSTANCE().getInvertThreadsPerIndexPool(),
						"YdbShard_execute_index");
			}
			return indexPool;
		}
    	
    }
    

    private static  NamedThreadPool.AutoShutdownPool ya100Pool =  null;
    
    public static  NamedThreadPool.AutoShutdownPool getYa100Pool()
    {
    	synchronized (lock) {
			if (ya100Pool == null) {
				ya100Pool = NamedThreadPool.createWithName_PoolCache(UniqConfig
						.INSTANCE().getInvertya100SegmetnsThreads(),
						"ya100_record_reader");
			}
			return ya100Pool;
		}
    	
    }

	public static NamedThreadPool.AutoShutdownPool getDriverMergerPool() {
		synchronized (lock) {
			// If getMergerPool ran first, this returns that pool, named ydbhttp_merger and sized
			// by getHttpThreadsMerger. The driver-merger thread setting is then never read.
			if (httpMergerPool == null) {
				httpMergerPool = NamedThreadPool.createWithName_PoolCache(UniqConfig
						.INSTANCE().getHttpThreadsDriverMerger(),
						"ydbhttp_driver_worker_merger");
			}
			return httpMergerPool;
		}
	}
	
	public static NamedThreadPool.AutoShutdownPool getMergerPool() {
		synchronized (lock) {
			// If getDriverMergerPool ran first, this returns that pool, sized by
			// getHttpThreadsDriverMerger instead of getHttpThreadsMerger.
			if (httpMergerPool == null) {
				httpMergerPool = NamedThreadPool.createWithName_PoolCache(UniqConfig
						.INSTANCE().getHttpThreadsMerger(),
						"ydbhttp_merger");
			}
			return httpMergerPool;
		}
	}

	/*************************************************************************
	 * 自己的request线程池
	 *************************************************************************/
	public static NamedThreadPool.AutoShutdownPool getRequestPool() {
		synchronized (lock) {
			if (requestPool == null) {
				// Unlike the other pools, this one is built with createWithNameHigh_PoolCache.
				requestPool = NamedThreadPool.createWithNameHigh_PoolCache(UniqConfig
						.INSTANCE().getHttpThreads(),
						"ydbhttp_request");
			}
			return requestPool;
		}
	}

	public static NamedThreadPool.AutoShutdownPool getAsyncPool() {
		synchronized (lock) {
			if (asyncPool == null) {
				// The only pool built with createWithName_PoolFix rather than a _PoolCache
				// factory.
				asyncPool = NamedThreadPool.createWithName_PoolFix(UniqConfig
						.INSTANCE().getAsyncThreads(),
						"ydbhttp_async_request");
			}
			return asyncPool;
		}
	}
}
