package cn.net.valmedor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process counters of the query path: how many document sets were handed to group-by/export and
 * how many documents they held, and how many field readers were loaded.
 */
public final class QueryModeSwitch {
	static final AtomicLong docSets = new AtomicLong(0);
	static final AtomicLong docs = new AtomicLong(0);
	static final AtomicLong loads = new AtomicLong(0);

	public static void recordDocSetSize(long size) {
		docSets.incrementAndGet();
		docs.addAndGet(size);
	}

	/**
	 * Called after a field reader was loaded.
	 */
	public static void check() {
		loads.incrementAndGet();
	}

	public static long[] getStat() {
		return new long[] { docSets.get(), docs.get(), loads.get() };
	}
}
