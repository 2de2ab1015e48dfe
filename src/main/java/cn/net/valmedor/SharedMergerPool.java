/*
 * Process-wide holder for one fixed-size merge pool named LuceneIndexMergerWithTimeout and sized
 * from config; getInstance creates it lazily under a lock on a static object.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class SharedMergerPool {
	
	public AutoShutdownPool mergerPool = NamedThreadPool.createWithName_PoolFix(UniqConfig.INSTANCE().LuceneMergerPoos(),"LuceneIndexMergerWithTimeout");
	
	private static Object o = new Object();
	private static SharedMergerPool i = null;
	public static SharedMergerPool getInstance()
	{
		synchronized(o)
		{
			if(i == null)
			{
				i = new SharedMergerPool();
			}
			return i;
		}
	}

}
