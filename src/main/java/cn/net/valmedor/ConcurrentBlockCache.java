/*
 * Keeps blocks in one access-ordered LinkedHashMap guarded by its own lock, evicting the least
 * recently used block whenever a put takes the count above MAX_BLOCKS, so at most 4096 entries
 * stay cached. The hit and miss counters are atomics updated outside the lock; size(), hits() and
 * misses() feed the statistics snapshot.
 */
package cn.net.valmedor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide LRU of file blocks read through BlockDirectoryBase, keyed by directory, file and
 * block number.
 */
public class ConcurrentBlockCache {
	public static final int BLOCK_SIZE = 64 * 1024;
	static final int MAX_BLOCKS = 4096;
	private static final AtomicLong HITS = new AtomicLong(0);
	private static final AtomicLong MISSES = new AtomicLong(0);

	/**
	 * The true flag orders entries by access, so even get reorders the map, which is why get also
	 * runs under the lock.
	 */
	private static final LinkedHashMap<String, byte[]> CACHE = new LinkedHashMap<String, byte[]>(1024, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
			return size() > MAX_BLOCKS;
		}
	};

	static String key(String file, long block) {
		return file + "#" + block;
	}

	public static byte[] get(String file, long block) {
		byte[] b;
		synchronized (CACHE) {
			b = CACHE.get(key(file, block));
		}
		if (b == null) {
			MISSES.incrementAndGet();
		} else {
			HITS.incrementAndGet();
		}
		return b;
	}

	public static void put(String file, long block, byte[] data) {
		synchronized (CACHE) {
			CACHE.put(key(file, block), data);
		}
	}

	/**
	 * Drops every block whose file key starts with prefix (a file, or a whole directory).
	 */
	public static void remove(String prefix) {
		// Removal scans every key, so its cost grows with the number of cached blocks.
		synchronized (CACHE) {
			Iterator<String> it = CACHE.keySet().iterator();
			while (it.hasNext()) {
				if (it.next().startsWith(prefix)) {
					it.remove();
				}
			}
		}
	}

	public static int size() {
		synchronized (CACHE) {
			return CACHE.size();
		}
	}

	public static long hits() {
		return HITS.get();
	}

	public static long misses() {
		return MISSES.get();
	}
}
