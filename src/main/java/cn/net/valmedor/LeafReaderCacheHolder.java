/*
 * Provides a single process-wide cache from string keys to arrays of leaf readers, created on the
 * first getInstance call.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

public class LeafReaderCacheHolder {
  public ObjectCache<String,YdbLeafReader []> cache = new ObjectCache<String, YdbLeafReader []>(new TimerPools(
          "SelectTopN_crc_cache_timer"),
          UniqConfig.INSTANCE().Stagesnapshop(),
          null);

  public static Object lock = new Object();
  private static LeafReaderCacheHolder instance = null;
  public static LeafReaderCacheHolder getInstance(){
    // Holding the shared lock makes the null check and the creation one step, so concurrent first
    // callers all receive the same instance.
    synchronized (lock){
      if(instance == null){
        instance = new LeafReaderCacheHolder();
      }
      return instance;
    }
  }

}
