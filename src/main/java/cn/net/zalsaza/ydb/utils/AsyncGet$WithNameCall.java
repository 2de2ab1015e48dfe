package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A load named after its pool, with the pool's task timeout. It is submitted through
 * YdbTimeoutSubmitService when the caller waits, or run as a plain Runnable for a background
 * reload (whose failure is only logged: the stale value stays).
 */
public class AsyncGet$WithNameCall implements YdbTimeoutSubmitService.CallableWithName<AsyncGet.AsyncValue>, Runnable {
	private final Callable<AsyncGet.AsyncValue> call;
	private final String caller;
	private final int task_timeout;
	private final AtomicLong ts = new AtomicLong(-1);

	public AsyncGet$WithNameCall(Callable<AsyncGet.AsyncValue> call, String caller, int task_timeout) {
		this.call = call;
		this.caller = caller;
		this.task_timeout = task_timeout;
	}

	@Override
	public AsyncGet.AsyncValue call() throws Exception {
		ts.set(MillisecondClock.CLOCK.now());
		return call.call();
	}

	@Override
	public void run() {
		try {
			call();
		} catch (Throwable e) {
			AsyncGet.LOG.error("async reload " + caller, e);
		}
	}

	@Override
	public int timetout() {
		return task_timeout;
	}

	@Override
	public int warntimetout() {
		return 0;
	}

	@Override
	public String debugmsg() {
		return "AsyncGet_" + caller;
	}

	@Override
	public long getStartTs() {
		return ts.get() > 0 ? ts.get() : MillisecondClock.CLOCK.now();
	}
}
