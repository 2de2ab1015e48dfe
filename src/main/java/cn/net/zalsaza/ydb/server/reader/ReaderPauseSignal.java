package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Pauses the importing readers while a SQL command (delete, truncate, sync, commit) changes the
 * indexes, and tells the commands when the importers last committed their logs (PauseSignal).
 * A pause ends when its command recovers it, at the latest after ydb.sql.command.pause.secs.
 */
public class ReaderPauseSignal {
	static Logger LOG = Logger.getLogger("zalsaza.ReaderPauseSignal");

	public static class SetPauseForSqlCommand {
		final String name;
		final long until;

		SetPauseForSqlCommand(String name, long until) {
			this.name = name;
			this.until = until;
		}

		@Override
		public String toString() {
			return name + "@" + until;
		}
	}

	private static final Object LOCK = new Object();
	private static final HashSet<SetPauseForSqlCommand> PAUSES = new HashSet<SetPauseForSqlCommand>();
	private static long lastSignal = 0;

	public static SetPauseForSqlCommand pauseForSqlCommand(String name) {
		long until = MillisecondClock.CLOCK.now() + UniqConfig.INSTANCE().SQLCommandRealtimeSecs() * 1000L;
		SetPauseForSqlCommand p = new SetPauseForSqlCommand(name, until);
		synchronized (LOCK) {
			PAUSES.add(p);
		}
		LOG.info("pause for sql command " + p);
		return p;
	}

	public static void RecoverForSqlCommand(SetPauseForSqlCommand p) {
		if (p == null) {
			return;
		}
		synchronized (LOCK) {
			PAUSES.remove(p);
		}
		LOG.info("recover for sql command " + p);
	}

	/**
	 * True while a SQL command holds a pause; the readers stop taking rows then.
	 */
	public static boolean isPause() {
		long now = MillisecondClock.CLOCK.now();
		synchronized (LOCK) {
			Iterator<SetPauseForSqlCommand> it = PAUSES.iterator();
			while (it.hasNext()) {
				if (it.next().until < now) {
					it.remove();
				}
			}
			return !PAUSES.isEmpty();
		}
	}

	/**
	 * Called by the importer after it committed all its logs: the point where a paused reader
	 * stops.
	 */
	public static void PauseSignal() {
		synchronized (LOCK) {
			lastSignal = MillisecondClock.CLOCK.now();
		}
		if (isPause()) {
			LOG.info("readers committed while paused");
		}
	}

	public static long lastSignal() {
		synchronized (LOCK) {
			return lastSignal;
		}
	}

}
