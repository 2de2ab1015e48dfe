package cn.net.valmedor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per query-mode counters: requests, documents examined and doc-set sizes, plus the block cache
 * hits and misses. The mode is per thread, set by WorkerRequestHandler for the request it serves.
 */
public class BlockStatsUtil {
	private static final ThreadLocal<QueryMode> MODE = new ThreadLocal<QueryMode>();
	private static final AtomicLong[][] COUNTS = new AtomicLong[QueryMode.values().length + 1][3];
	static {
		for (AtomicLong[] row : COUNTS) {
			for (int i = 0; i < row.length; i++) {
				row[i] = new AtomicLong(0);
			}
		}
	}

	public static void setMode(QueryMode mode) {
		MODE.set(mode);
		row()[0].incrementAndGet();
	}

	private static AtomicLong[] row() {
		QueryMode m = MODE.get();
		return COUNTS[m == null ? QueryMode.values().length : m.ordinal()];
	}

	public static void recordDocCount(int docs) {
		row()[1].addAndGet(docs);
	}

	public static void recordSize(int size) {
		row()[2].addAndGet(size);
	}

	/**
	 * A snapshot: one entry per mode [requests, docs, docset size], then "blockcache" [hits,
	 * misses, blocks].
	 */
	public static LinkedHashMap<String, List<Long>> createHitInfo() {
		LinkedHashMap<String, List<Long>> rtn = new LinkedHashMap<String, List<Long>>();
		for (int i = 0; i < COUNTS.length; i++) {
			String name = i < QueryMode.values().length ? QueryMode.values()[i].name() : "other";
			List<Long> v = new ArrayList<Long>(3);
			for (AtomicLong a : COUNTS[i]) {
				v.add(a.get());
			}
			rtn.put(name, v);
		}
		List<Long> cache = new ArrayList<Long>(3);
		cache.add(ConcurrentBlockCache.hits());
		cache.add(ConcurrentBlockCache.misses());
		cache.add((long) ConcurrentBlockCache.size());
		rtn.put("blockcache", cache);
		return rtn;
	}

	public static String describe(LinkedHashMap<String, List<Long>> info) {
		StringBuilder sb = new StringBuilder();
		if (info == null) {
			return "";
		}
		for (Map.Entry<String, List<Long>> e : info.entrySet()) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(e.getKey()).append(":").append(e.getValue());
		}
		return sb.toString();
	}
}
