/*
 * Builds access-ordered LinkedHashMaps that evict their least recently accessed entry once they
 * grow past a fixed size.
 */
package cn.net.zalsaza.ydb.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K, V> {
  private static final float LOADFACTOR = 0.75f;

  /**
   * 创建按访问顺序排序、最多保留cacheSize个条目的映射
   * @param cacheSize
   * @return
   */
  @SuppressWarnings("serial")
  public LinkedHashMap<K, V> create(final int cacheSize) {
    // Initial capacity is ceil(cacheSize/0.75)+1, so 100 gives 135 and the table never resizes
    // below the limit.
    return new LinkedHashMap<K, V>((int) Math.ceil(cacheSize / LOADFACTOR) + 1, LOADFACTOR, true) {
      protected boolean removeEldestEntry(@SuppressWarnings("rawtypes") Map.Entry eldest) {
        return size() > cacheSize ? true : false;
      }
    };
  }
}
