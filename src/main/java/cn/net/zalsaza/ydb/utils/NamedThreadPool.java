package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread pools whose threads carry the pool's name (name_N) and a priority. "PoolFix" keeps its
 * threads; "PoolCache" lets a thread idle for 60 seconds end. Either way at most threads tasks run
 * at once and the rest wait in an unbounded queue.
 */
public class NamedThreadPool {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.NamedThreadPool");

	public static AutoShutdownPool createWithName_PoolFix(int threads, String name) {
		return new AutoShutdownPool(threads, name, Thread.NORM_PRIORITY, false);
	}

	public static AutoShutdownPool createWithNameHigh_PoolFix(int threads, String name) {
		return new AutoShutdownPool(threads, name, Thread.MAX_PRIORITY, false);
	}

	public static AutoShutdownPool createWithNameLow_PoolFix(int threads, String name) {
		return new AutoShutdownPool(threads, name, Thread.MIN_PRIORITY, false);
	}

	public static AutoShutdownPool createWithName_PoolCache(int threads, String name) {
		return new AutoShutdownPool(threads, name, Thread.NORM_PRIORITY, true);
	}

	public static AutoShutdownPool createWithNameHigh_PoolCache(int threads, String name) {
		return new AutoShutdownPool(threads, name, Thread.MAX_PRIORITY, true);
	}

	/**
	 * Owns one executor. When nothing refers to it any more (the AutoShutdownPool has moved on to
	 * a new one and no YdbTimeoutSubmitService holds it), finalize shuts it down, so its threads
	 * end once their queued tasks are done.
	 */
	public static class AutoFinalizePool {
		public final ThreadPoolExecutor pool;

		AutoFinalizePool(ThreadPoolExecutor pool) {
			this.pool = pool;
		}

		@Override
		protected void finalize() throws Throwable {
			pool.shutdown();
			super.finalize();
		}
	}

	/**
	 * A named pool whose executor can be renewed: getAutoFinalizePool(true) starts a fresh set of
	 * threads (dropping whatever the old threads kept in ThreadLocals) and lets the old executor
	 * shut down on its own.
	 */
	public static class AutoShutdownPool implements Executor {
		private final int threads;
		private final String name;
		private final int priority;
		private final boolean idleEnd;
		private final AtomicLong threadIndex = new AtomicLong(0);
		private AutoFinalizePool current;

		AutoShutdownPool(int threads, String name, int priority, boolean idleEnd) {
			this.threads = Math.max(1, threads);
			this.name = name;
			this.priority = priority;
			this.idleEnd = idleEnd;
			this.current = create();
		}

		private AutoFinalizePool create() {
			ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r, name + "_" + threadIndex.incrementAndGet());
							t.setDaemon(true);
							t.setPriority(priority);
							return t;
						}
					});
			pool.allowCoreThreadTimeOut(idleEnd);
			return new AutoFinalizePool(pool);
		}

		public synchronized AutoFinalizePool getAutoFinalizePool(boolean renew) {
			if (renew) {
				LOG.info("renew pool " + name);
				current = create();
			}
			return current;
		}

		@Override
		public void execute(Runnable command) {
			getAutoFinalizePool(false).pool.execute(named(command));
		}

		public Future<?> submit(Runnable task) {
			return getAutoFinalizePool(false).pool.submit(named(task));
		}

		/**
		 * While a RunWithName runs, its thread's name ends with the task's debugmsg().
		 */
		private static Runnable named(final Runnable r) {
			if (!(r instanceof RunWithName)) {
				return r;
			}
			return new Runnable() {
				@Override
				public void run() {
					Thread t = Thread.currentThread();
					String old = t.getName();
					t.setName(old + "@" + ((RunWithName) r).debugmsg());
					try {
						r.run();
					} finally {
						t.setName(old);
					}
				}
			};
		}
	}

	/**
	 * A task with a name (debugmsg) and a start time; timetout and warntimetout give its limits in
	 * seconds (0 means none).
	 */
	public static abstract class RunWithName implements Runnable {
		public abstract long getStartTs();

		public abstract String debugmsg();

		public int timetout() {
			return 0;
		}

		public int warntimetout() {
			return 0;
		}
	}
}
