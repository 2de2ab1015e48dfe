package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named timer: one daemon thread, started on the first schedule, runs the periodic jobs (the
 * expiry rounds of the ObjectCaches given this timer).
 */
public class TimerPools {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.TimerPools");

	private final String name;
	private ScheduledThreadPoolExecutor timer = null;

	public TimerPools(String name) {
		this.name = name;
	}

	/**
	 * Runs job every periodMs milliseconds, the first time periodMs from now. A job that throws is
	 * logged and keeps its schedule.
	 */
	public synchronized ScheduledFuture<?> schedule(final Runnable job, long periodMs) {
		if (timer == null) {
			timer = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "TimerPools_" + name);
					t.setDaemon(true);
					return t;
				}
			});
		}
		return timer.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					job.run();
				} catch (Throwable e) {
					LOG.error("TimerPools " + name, e);
				}
			}
		}, periodMs, periodMs, TimeUnit.MILLISECONDS);
	}
}
