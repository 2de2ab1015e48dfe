package cn.net.valmedor;

/**
 * Another name for EntryVisitor (ObjectCache.forEachEntry).
 */
public interface EntryConsumer<K, V> extends EntryVisitor<K, V> {
}
