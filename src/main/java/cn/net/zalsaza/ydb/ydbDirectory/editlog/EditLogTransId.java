package cn.net.zalsaza.ydb.ydbDirectory.editlog;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

/**
 * Transaction ids of the edit log. They only grow, and never fall behind the clock (milliseconds
 * times 1000), so ids given out after a restart are above those of the run before.
 */
public class EditLogTransId {
	private long last;

	public EditLogTransId() {
		this.last = 0;
	}

	public synchronized long incrementAndGet() {
		last = Math.max(last + 1, MillisecondClock.CLOCK.now() * 1000L);
		return last;
	}

	public synchronized long get() {
		return last;
	}

	/**
	 * Moves the id up to at least txid (ids already handed out, e.g. found in a log).
	 */
	public synchronized void update(long txid) {
		last = Math.max(last, txid);
	}
}
