package cn.net.valmedor;

/**
 * Called once per entry when an ObjectCache is walked (ObjectCache.forEach).
 */
public interface EntryVisitor<K, V> {
	void each(K key, V value);
}
