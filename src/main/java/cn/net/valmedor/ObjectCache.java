package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.TimerPools;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A map whose entries expire some time after their last put. Entries sit in numBuckets buckets:
 * a put moves the entry into the newest one, and every expireSecs/(numBuckets-1) seconds the
 * timer drops the oldest bucket and tells the expiry listener about each entry in it, then calls
 * its commit(). An entry so lives between expireSecs and expireSecs*numBuckets/(numBuckets-1)
 * seconds after its last put; get() does not renew it. With a size cap, a put past maxSize pushes
 * out the oldest entries, which go to the evict listener.
 */
public class ObjectCache<K, V> {
	private static final int DEFAULT_BUCKETS = 3;

	private final LinkedList<LinkedHashMap<K, V>> buckets = new LinkedList<LinkedHashMap<K, V>>();
	private final int maxSize;
	private final ExpiryListener<K, V> expireListener;
	private final ExpiryListener<K, V> evictListener;
	private final Object lock = new Object();
	private int size = 0;

	/**
	 * No size cap, three buckets.
	 */
	public ObjectCache(TimerPools timer, int expireSecs, ExpiryListener<K, V> expireListener) {
		this(Integer.MAX_VALUE, timer, expireSecs, DEFAULT_BUCKETS, expireListener, null);
	}

	public ObjectCache(int maxSize, TimerPools timer, int expireSecs, ExpiryListener<K, V> expireListener,
			ExpiryListener<K, V> evictListener) {
		this(maxSize, timer, expireSecs, DEFAULT_BUCKETS, expireListener, evictListener);
	}

	public ObjectCache(int maxSize, TimerPools timer, int expireSecs, int numBuckets,
			ExpiryListener<K, V> expireListener, ExpiryListener<K, V> evictListener) {
		if (numBuckets < 2) {
			throw new IllegalArgumentException("numBuckets must be 2 or more: " + numBuckets);
		}
		this.maxSize = maxSize;
		this.expireListener = expireListener;
		this.evictListener = evictListener;
		for (int i = 0; i < numBuckets; i++) {
			buckets.add(new LinkedHashMap<K, V>());
		}
		long periodMs = Math.max(1L, expireSecs * 1000L / (numBuckets - 1));
		timer.schedule(new Runnable() {
			@Override
			public void run() {
				rotate();
			}
		}, periodMs);
	}

	/**
	 * Drops the oldest bucket and tells the expiry listener, outside the lock.
	 */
	void rotate() {
		LinkedHashMap<K, V> dead;
		synchronized (lock) {
			dead = buckets.removeLast();
			buckets.addFirst(new LinkedHashMap<K, V>());
			size -= dead.size();
		}
		if (expireListener != null) {
			for (Map.Entry<K, V> e : dead.entrySet()) {
				expireListener.expire(e.getKey(), e.getValue());
			}
			expireListener.commit();
		}
	}

	public V get(K key) {
		synchronized (lock) {
			for (LinkedHashMap<K, V> bucket : buckets) {
				V v = bucket.get(key);
				if (v != null) {
					return v;
				}
			}
			return null;
		}
	}

	public void put(K key, V value) {
		List<Map.Entry<K, V>> evicted = null;
		synchronized (lock) {
			Iterator<LinkedHashMap<K, V>> it = buckets.iterator();
			LinkedHashMap<K, V> newest = it.next();
			if (newest.remove(key) == null) {
				size++;
				while (it.hasNext()) {
					if (it.next().remove(key) != null) {
						size--;
						break;
					}
				}
			}
			newest.put(key, value);
			while (size > maxSize) {
				Iterator<LinkedHashMap<K, V>> back = buckets.descendingIterator();
				while (back.hasNext()) {
					LinkedHashMap<K, V> bucket = back.next();
					if (!bucket.isEmpty()) {
						Iterator<Map.Entry<K, V>> oldest = bucket.entrySet().iterator();
						Map.Entry<K, V> e = oldest.next();
						if (evicted == null) {
							evicted = new ArrayList<Map.Entry<K, V>>();
						}
						evicted.add(new AbstractMap.SimpleEntry<K, V>(e));
						oldest.remove();
						size--;
						break;
					}
				}
			}
		}
		if (evicted != null && evictListener != null) {
			for (Map.Entry<K, V> e : evicted) {
				evictListener.expire(e.getKey(), e.getValue());
			}
			evictListener.commit();
		}
	}

	/**
	 * KafkaMonitor's name for get: a look that leaves the entry where it is.
	 */
	public V peek(K key) {
		return get(key);
	}

	public V remove(K key) {
		synchronized (lock) {
			for (LinkedHashMap<K, V> bucket : buckets) {
				V v = bucket.remove(key);
				if (v != null) {
					size--;
					return v;
				}
			}
			return null;
		}
	}

	public int size() {
		synchronized (lock) {
			return size;
		}
	}

	/**
	 * Visits a snapshot of the entries, newest bucket first, outside the lock.
	 */
	public void forEach(EntryVisitor<K, V> visitor) {
		List<Map.Entry<K, V>> all = new ArrayList<Map.Entry<K, V>>();
		synchronized (lock) {
			for (LinkedHashMap<K, V> bucket : buckets) {
				for (Map.Entry<K, V> e : bucket.entrySet()) {
					all.add(new AbstractMap.SimpleEntry<K, V>(e));
				}
			}
		}
		for (Map.Entry<K, V> e : all) {
			visitor.each(e.getKey(), e.getValue());
		}
	}

	public void forEachEntry(EntryVisitor<K, V> visitor) {
		forEach(visitor);
	}
}
