package cn.net.zalsaza.ydb.exec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts consecutive failed service checks: each failed check adds one, a healthy check clears
 * it, and the check ends the process once the count passes its limit.
 */
public class GcLiveInfo {
	private final AtomicInteger count = new AtomicInteger(0);

	public int get() {
		return count.get();
	}

	public int incOne() {
		return count.incrementAndGet();
	}

	public void clear() {
		count.set(0);
	}

	@Override
	public String toString() {
		return String.valueOf(count.get());
	}
}
