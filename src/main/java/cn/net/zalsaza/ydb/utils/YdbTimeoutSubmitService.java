/*
 * Extends ExecutorCompletionService so that each task submitted through submitWithname (directly,
 * or via submitydb or submit) with a positive timetout() is also registered in one process-wide
 * expiry map held by Lazy. The map's listener, CheckTimeouts, handles each returned entry on
 * Lazy's check pool: finished or cancelled tasks are dropped, tasks still inside their limit are
 * put back, and overdue tasks are cancelled with interrupt and reported through
 * TimeOutFuture.timeout. Its commit hook, gated by a RefreshCheck, scans the map to log running
 * tasks and update LAST_LIVE_TIMEOUT_SIZE. Callers throttle themselves with the waitpending
 * methods, which drain completed futures and remove them from the caller's pending set before the
 * next submit.
 */
package cn.net.zalsaza.ydb.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import cn.net.valmedor.EntryVisitor;
import cn.net.valmedor.ExpiryListener;
import cn.net.valmedor.ObjectCache;
import cn.net.valmedor.SegmentCallCounter;
import cn.net.valmedor.SqlStatLogger;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import org.apache.log4j.Logger;

/**
 * 功能扩展： 1、 加入超时功能
 * 
 * 等待池子中的任务完成
 */
public class YdbTimeoutSubmitService<V> extends ExecutorCompletionService<V> {
	static Logger LOG = Logger.getLogger("zalsaza.YdbTimeoutSubmitService");
	/**
	 * Set only by the AutoShutdownPool constructor; the Executor constructor leaves both this and
	 * executor null.
	 */
	NamedThreadPool.AutoShutdownPool executorpool;
	NamedThreadPool.AutoFinalizePool executor;

	/**
	 * Runs twelve workers on pool2; each gets its own service over pool and submits 64 tasks that
	 * sleep 10 to 20 seconds. Before each submit it waits until the pending set and the two
	 * counters allow it, then keeps the main thread alive for an hour.
	 */
	public static void main(String[] args) throws InterruptedException {
		final NamedThreadPool.AutoShutdownPool pool = NamedThreadPool
				.createWithName_PoolCache(3, "YdbShard_execute_sgements");
		NamedThreadPool.AutoShutdownPool pool2 = NamedThreadPool
				.createWithName_PoolCache(3, "YdbShard_execute_sgements2");

		final AtomicLong counter = new AtomicLong(0);
		for (int i = 0; i < 12; i++) {
			final String threadName = "thread" + i;
			pool2.submit(new NamedThreadPool.RunWithName() {

				@Override
				public void run() {
					long index = SegmentCallCounter.advanceEpoch();
					final AtomicLong current = SegmentCallCounter
							.counterFor(index);
					final AtomicLong pre=SegmentCallCounter
							.counterFor(index-1);
					YdbTimeoutSubmitService service = new YdbTimeoutSubmitService(
							pool);
					Set<Future> pending = new HashSet<Future>();
					for (int sn = 0; sn < 64; sn++) {
						final String s = threadName + "@" + sn;
						// Passing null for the result list means completed results are only
						// removed from pending and then discarded.
						service.waitpendingSegments(null, pending, 8, 24, current, pre, s);
						Future f = service.submitydb(
								"selectTopNShardStage1CallIndex@", 120 * 60, 
								new SegmentCallCounter(current,
										new Callable<Object>() {
											public Object call()
													throws InterruptedException {
												long count = counter
														.incrementAndGet();
												System.out.println(count + "@"
														+ s + " start "
														+ current.get());
												Thread.sleep((long) (10 * 1000L + (10 * 1000L)
														* Math.random()));

												return new Object();
											}

										}));
						pending.add(f);
					}
				}

				public long getStartTs() {
					return 0;
				}

				public String debugmsg() {
					return "";
				}
			});
		}
		Thread.sleep(3600 * 1000L);
	}

	/**
	 * Returns true while the caller must wait. With zero or one task pending it never waits, so a
	 * caller can always submit even when the counters are over threadlimit. Example:
	 * maxthreadcount 8, threadlimit 24, 3 pending, last 10, current 14 gives 24 - 24 = 0, so it
	 * waits.
	 */
	private boolean checkThreadWaiting(Set<Future<V>> pending,
			int maxthreadcount, int threadlimit, AtomicLong currentcount,
			AtomicLong last) {

		if (pending.size() <= 1) {
			return false;
		}

		if (pending.size() >= maxthreadcount) {
			return true;
		}

		if (threadlimit - (last.get() + currentcount.get()) <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Takes finished futures until checkThreadWaiting allows another submit. Non-null results go
	 * into segments2 when it is given. An interrupted take ends the wait with an unchecked
	 * exception and keeps the interrupt; a failing get is logged and the loop goes on.
	 */
	public <T> void waitpendingSegments(List<T> segments2,
			Set<Future<V>> pending, int maxthreadcount, int threadlimit,
			AtomicLong currentcount, AtomicLong last, String wnames) {
		while (checkThreadWaiting(pending, maxthreadcount, threadlimit,
				currentcount, last)) {
			try {
				// take() returns the next completed future from any task of this service; if
				// pending does not hold it, remove changes nothing and the loop condition is
				// checked again.
				Future<V> future = take();
				pending.remove(future);
				if (segments2 != null) {
					// get() does not block here because take() only returns completed futures; a
					// task that threw or was cancelled makes get() throw, which the Throwable
					// catch logs.
					T t = (T) future.get();
					if (t != null) {
						segments2.add(t);
					}
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the unchecked exception so code further up
				// still sees the interrupt.
				Thread.currentThread().interrupt();
				throw new RuntimeException("waitpending interrupted:" + wnames, e);
			} catch (Throwable e) {
				LOG.error("waitpending err:", e);
			}
		}
	}

	/**
	 * Same loop as the overload above, but the interrupt message carries no caller name.
	 */
	public <T> void waitpendingSegments(List<T> segments2,
			Set<Future<V>> pending, int maxthreadcount, int threadlimit,
			AtomicLong currentcount, AtomicLong last) {
		while (checkThreadWaiting(pending, maxthreadcount, threadlimit,
				currentcount, last)) {
			try {
				Future<V> future = take();
				pending.remove(future);
				if (segments2 != null) {
					T t = (T) future.get();
					if (t != null) {
						segments2.add(t);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("waitpending interrupted", e);
			} catch (Throwable e) {
				LOG.error("waitpending err:", e);
			}
		}
	}

	/**
	 * Waits on the pending count alone and drains while it is strictly above maxthreadcount, so it
	 * returns with at most maxthreadcount pending. Example: maxthreadcount 4 and 6 pending takes
	 * two futures.
	 */
	public <T> void waitpendingIndex(List<T> segments2,
			Set<Future<V>> pending, int maxthreadcount) {
		while (pending.size() > maxthreadcount) {
			try {
				Future<V> future = take();
				pending.remove(future);
				if (segments2 != null) {
					T t = (T) future.get();
					if (t != null) {
						segments2.add(t);
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("waitpending interrupted", e);
			} catch (Throwable e) {
				LOG.error("waitpending err:", e);
			}
		}
	}

	/**
	 * Runs tasks on the pool inside the result of getAutoFinalizePool(false) and keeps both that
	 * result and the given pool.
	 */
	public YdbTimeoutSubmitService(
			NamedThreadPool.AutoShutdownPool autoFinalizePool) {
		this(autoFinalizePool.getAutoFinalizePool(false));
		this.executorpool = autoFinalizePool;
	}

	/**
	 * Timeout tracking still applies here, because the expiry map is static and shared.
	 */
	public YdbTimeoutSubmitService(Executor executor) {
		super(executor);
	}

	private YdbTimeoutSubmitService(NamedThreadPool.AutoFinalizePool executor2) {
		super(executor2.pool);
		this.executor = executor2;
	}

	public Future<V> submitydb(final String msg, final int timeoutsecond,
			final Callable<V> cmd) {
		// Passes 0 as warnsecond.
		return submitydb(msg, timeoutsecond, 0, cmd);
	}

	public Future<V> submitydb(String msg, final int timeoutsecond,
			final int warnsecond, final Callable<V> cmd) {
		// The message is shortened once at submit time, and every later report reuses that string.
		final String cutForLog = StringUtils.cutForLog1024(msg);
		CallableWithName task = new CallableWithName<V>() {
			// Holds -1 until call() starts and then holds the start time.
			AtomicLong ts = new AtomicLong(-1);

			@Override
			public V call() throws Exception {
				ts.set(MillisecondClock.CLOCK.now());
				return cmd.call();
			}

			@Override
			public int timetout() {

				return timeoutsecond;
			}

			@Override
			public String debugmsg() {
				return cutForLog;
			}

			@Override
			public long getStartTs() {
				// Before the task starts this returns the current time, so running time reads 0
				// and isTimeout stays false while the task is queued.
				if (ts.get() > 0) {
					return ts.get();
				} else {
					return MillisecondClock.CLOCK.now();
				}
			}

			@Override
			public int warntimetout() {
				return warnsecond;
			}
		};
		return submitWithname(task);
	}

	@Override
	public Future<V> submit(Callable<V> task) {
		// A CallableWithName passed to the plain submit is tracked as well; any other callable
		// goes straight to the parent and is never timed out.
		if (task instanceof CallableWithName) {
			return submitWithname((CallableWithName<V>) task);
		}
		return super.submit(task);
	}

	public Future<V> submitWithname(final CallableWithName<V> task) {
		// The task is queued first, and the returned future is what the expiry check cancels.
		Future<V> future = super.submit(task);
		// Tasks with timetout() of 0 or less are never put in the map.
		if (task.timetout() > 0) {
			NothingException cause = new NothingException("timeout");
			final YdbTimeoutSubmitService.TimeOutFuture<V> timeout = new YdbTimeoutSubmitService.TimeOutFuture<V>(future, task,
					cause);
			// The counter is static, so keys are unique across every instance of the service.
			long index = taskCount.incrementAndGet();
			YdbTimeoutSubmitService.Lazy.LAZY().expires_map.put(index, timeout);
		}
		return future;
	}

	private static AtomicLong taskCount = new AtomicLong(0);

	/**
	 * Size of the shared map at this moment, which can still include done or cancelled tasks not
	 * yet handed back to the listener.
	 */
	public static int getTimeoutSize() {
		return YdbTimeoutSubmitService.Lazy.LAZY().expires_map.size();
	}

	/**
	 * Set by the periodic scan in Lazy.CheckTimeouts.commit to the number of tracked tasks neither done nor
	 * cancelled.
	 */
	static final AtomicInteger LAST_LIVE_TIMEOUT_SIZE = new AtomicInteger();

	/**
	 * Lags behind until the next commit scan and is 0 before the first one.
	 */
	public static int getTimeoutLiveSize() {
		return LAST_LIVE_TIMEOUT_SIZE.get();
	}

	/**
	 * A task that YdbTimeoutSubmitService cancels once it has run past its own timetout() seconds (0
	 * or less: never). debugmsg() and getStartTs() describe it in the reports.
	 */
	public interface CallableWithName<V> extends Callable<V> {
		int timetout();

		int warntimetout();

		String debugmsg();

		long getStartTs();
	}

	/**
	 * Holds the one shared expiry map, its listener and the check pool, all created on the first
	 * LAZY() call.
	 */
	public static class Lazy {

		RefreshCheck refreshCheck = new RefreshCheck(5 * 60L);
		/**
		 * The listener gets this instance directly because LAZYY is still null while the
		 * constructor runs, and calling LAZY() from here would build another Lazy.
		 */
		private ExpiryListener<Long, YdbTimeoutSubmitService.TimeOutFuture<?>> timeout = new YdbTimeoutSubmitService.Lazy.CheckTimeouts(this);

		/**
		 * Every second or so each entry comes back to the listener, which checks it against its task's
		 * own timetout() and puts it back until then.
		 */
		ObjectCache<Long, YdbTimeoutSubmitService.TimeOutFuture<?>> expires_map = new ObjectCache<Long, YdbTimeoutSubmitService.TimeOutFuture<?>>(
				new TimerPools("TimeoutExecutorCompletionService_timeout"),
				(1), timeout);
		/**
		 * The queue is unbounded, so the executor never grows past its single core thread, and
		 * checks and scans run one at a time in submission order.
		 */
		ThreadPoolExecutor check = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		private static Object LOCK = new Object();
		private static YdbTimeoutSubmitService.Lazy LAZYY = null;

		/**
		 * Every call takes LOCK, and only the first call creates the instance.
		 */
		public static YdbTimeoutSubmitService.Lazy LAZY() {
			synchronized (LOCK) {
				if (LAZYY == null) {
					LAZYY = new YdbTimeoutSubmitService.Lazy();
				}
				return LAZYY;
			}
		}

		static class CheckTimeouts implements
				ExpiryListener<Long, YdbTimeoutSubmitService.TimeOutFuture<?>>{
			final YdbTimeoutSubmitService.Lazy owner;

			CheckTimeouts(YdbTimeoutSubmitService.Lazy owner) {
				this.owner = owner;
			}

			@Override
			public void expire(final Long key, final YdbTimeoutSubmitService.TimeOutFuture<?> value) {
				// Work moves onto the check pool so the listener call returns at once.
				owner.check.execute(new Runnable() {

					@Override
					public void run() {
						try {
							if (value == null) {
								return;
							}
							// Returning without a put ends tracking for a finished or cancelled
							// task.
							if (value.task.isDone() || value.task.isCancelled()) {
								return;
							}
							// Not yet past its own timetout(): keep watching it.
							if (!value.isTimeout()) {
								// Same key as before. Example: timetout 7200 and 10 s of running
								// gives 10000 > 7200000, which is false, so the entry goes back
								// in.
								owner.expires_map.put(key, value);
								return;
							}
							// cancel(true) interrupts the running worker; because it comes first,
							// the status inside timeout()'s message reads "cancelled".
							value.task.cancel(true);
							value.timeout();

						} catch (Throwable e) {
							// Any failure is only logged with its key, and the entry is not put
							// back.
							YdbTimeoutSubmitService.LOG.error("checkIfTimeout err:" + key, e);
						}
					}
				});
			}

			@Override
			public void commit() {
				// A scan is queued only when refreshCheck allows it; the map is left unchanged.
				if (YdbTimeoutSubmitService.Lazy.LAZY().refreshCheck.check()) {
					owner.check.execute(new Runnable() {
						@Override
						public void run() {
							// The anonymous visitor can only capture final locals, so the counter
							// and texts are mutable holders.
							final StringBuffer hasdelstr = new StringBuffer();
							final AtomicInteger finalsize = new AtomicInteger();
							final StringBuffer runnings = new StringBuffer();
							owner.expires_map
									.forEach(new EntryVisitor<Long, YdbTimeoutSubmitService.TimeOutFuture<?>>() {
										@Override
										public void each(Long key,
												YdbTimeoutSubmitService.TimeOutFuture<?> value) {
											// Live tasks are counted and listed; done or cancelled
											// entries still in the map only go into the summary
											// text.
											if (!value.task.isDone()
													&& !value.task.isCancelled()) {
												runnings.append(
														value.getRunStatus()
																+ ","
																+ String.valueOf(value.command
																		.debugmsg()))
														.append("\n");
												finalsize.incrementAndGet();
												if (YdbTimeoutSubmitService.LOG
														.isDebugEnabled()) {
													YdbTimeoutSubmitService.LOG
															.debug("expires_map running:"
																	+ key
																	+ ","
																	+ value.getRunStatus()
																	+ ","
																	+ String.valueOf(value.command
																			.debugmsg()));
												}

											} else {
												hasdelstr
														.append("[")
														.append(value.getRunStatus()
																+ ","
																+ String.valueOf(value.command
																		.debugmsg())
																+ "]"+",");
											}
										}

									});
							YdbTimeoutSubmitService.LAST_LIVE_TIMEOUT_SIZE.set(finalsize.get());
							YdbTimeoutSubmitService.LOG.info("expires_map finish: size:"
									+ finalsize.get() + "@" + owner.expires_map.size()+","+StringUtils.cutForLog(hasdelstr.toString()));
							// LinkedHashMap keeps the two figures in insertion order for the
							// record.
							LinkedHashMap<String, String> slowsqlinfo = new LinkedHashMap<String, String>();
							slowsqlinfo.put("running_lyn", String.valueOf(finalsize.get()));
							slowsqlinfo.put("allthread_lyn", String.valueOf(owner.expires_map.size()));
							SqlStatLogger.record("POOL", "THREAD_SUBMIT", "INTO", runnings.toString(), slowsqlinfo);
						}
					});
				}
			}
		}
	}

	/**
	 * A submitted task kept in the expiry map until its timetout() has passed. cause is made at submit
	 * time, so its stack shows who submitted the task.
	 */
	public static class TimeOutFuture<V> {
		final Future<V> task;
		final YdbTimeoutSubmitService.CallableWithName<V> command;
		final NothingException cause;

		public TimeOutFuture(Future<V> task, YdbTimeoutSubmitService.CallableWithName<V> command,
				NothingException cause) {
			this.task = task;
			this.command = command;
			this.cause = cause;
		}

		/**
		 * "running <ms>ms" since the task started (0 while it waits in the queue), or "done"/"cancelled".
		 */
		public String getRunStatus() {
			if (task.isCancelled()) {
				return "cancelled";
			}
			if (task.isDone()) {
				return "done";
			}
			// Example: started at 1000 and now 4500 gives "running 3500ms".
			return "running " + (MillisecondClock.CLOCK.now() - command.getStartTs()) + "ms";
		}

		/**
		 * True once the task has run longer than its timetout() seconds; time spent queued does not
		 * count.
		 */
		public boolean isTimeout() {
			// The long multiply avoids int overflow; a limit of 7200 s becomes 7,200,000 ms.
			return MillisecondClock.CLOCK.now() - command.getStartTs() > command.timetout() * 1000L;
		}

		/**
		 * Called once the task has been cancelled for running past its timeout: logs and reports it.
		 */
		public void timeout() {
			String msg = "task timeout after " + command.timetout() + "s: " + getRunStatus() + "," + command.debugmsg();
			YdbTimeoutSubmitService.LOG.error(msg, cause);
			// The submit-time cause is chained in, so the report carries the submitter's stack.
			HeartBeatRunTimeWarnExceptions.reportException("YdbTimeoutSubmitService_timeout", new RuntimeException(msg, cause));
		}
	}
}
