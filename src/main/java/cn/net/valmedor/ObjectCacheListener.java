package cn.net.valmedor;

/**
 * Another name for ExpiryListener.
 */
public interface ObjectCacheListener<K, V> extends ExpiryListener<K, V> {
}
