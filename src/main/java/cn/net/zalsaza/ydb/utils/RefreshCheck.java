package cn.net.zalsaza.ydb.utils;

/**
 * check() answers true at most once per secs seconds: the first time secs after creation, then
 * secs after the last true.
 */
public class RefreshCheck {
	private final long intervalMs;
	private long last;

	public RefreshCheck(long secs) {
		this.intervalMs = secs * 1000L;
		this.last = MillisecondClock.CLOCK.now();
	}

	public synchronized boolean check() {
		long now = MillisecondClock.CLOCK.now();
		if (now - last >= intervalMs) {
			last = now;
			return true;
		}
		return false;
	}
}
