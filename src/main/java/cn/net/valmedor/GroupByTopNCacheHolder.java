/*
 * Lazily created, process-wide holder of an ObjectCache that maps string keys to leaf reader
 * arrays. getInstance creates and returns it under a static lock, so concurrent first calls share
 * one instance. The cache uses a named timer pool and the Stagesnapshop setting.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class GroupByTopNCacheHolder {
	
	public ObjectCache<String, YdbLeafReader[]> cache;
	
	public GroupByTopNCacheHolder(){
		cache = new ObjectCache<String,YdbLeafReader[]>(new TimerPools("GroupByTopN_crc_cache_timer"), UniqConfig.INSTANCE().Stagesnapshop(), null);
	}
	
    /**
     * Guards only creating and returning the instance, not access to the cache.
     */
    public static Object lock = new Object();
	
	private static GroupByTopNCacheHolder instance = null;
	

	public static GroupByTopNCacheHolder getInstance(){
		synchronized (lock) {
		   if(instance==null){
				instance = new GroupByTopNCacheHolder();
		   }
		 return instance;
	    }
	}
	

}
