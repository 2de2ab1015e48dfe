package cn.net.valmedor;

/**
 * Told by an ObjectCache about each entry that expires (or is pushed out by the size cap), then
 * commit() once after every expiry round, even when nothing expired.
 */
public interface ExpiryListener<K, V> {
	void expire(K key, V value);

	void commit();
}
