package org.apache.solr.schema;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.ObjectCache;

import java.util.LinkedHashMap;
import java.util.List;

final public class IndexSchema$Lazy {
	AsyncGet.CachePoolTimer POOL =  new AsyncGet.CachePoolTimer(4, UniqConfig.INSTANCE()
			.SchemaCacheSize(), UniqConfig.INSTANCE()
			.SchemaCacheSecs(), 60 * 60,"IndexSchema");
	
	
	
	/**
	 * Holds one access-ordered warm-up map per table name, shared by all schema instances.
	 */
	ObjectCache<Object ,LinkedHashMap<List<String>, Long>> AUTOWARM = 
				new ObjectCache<Object,LinkedHashMap<List<String>,Long>>( UniqConfig.INSTANCE()
	                         .AutoWarmCacheTimecacheSize() , CacheConfig.getInstance().scheduler,UniqConfig.INSTANCE().AutoWarmBIGTimeout(), 3,null,null );
	private static   Object LOCK=new Object();
	
	private static  IndexSchema$Lazy lazyInstance=null;
	
	/**
	 * Synchronizes on every call. The single instance, with its pool and warm-up cache, is built
	 * on first use rather than at class load.
	 */
	static public final  IndexSchema$Lazy LAZY(){
	     synchronized (LOCK) {
	    	 if (lazyInstance==null){
	    		 lazyInstance=new IndexSchema$Lazy();
	    	 }
	    	 return lazyInstance;
       }
	}
}
