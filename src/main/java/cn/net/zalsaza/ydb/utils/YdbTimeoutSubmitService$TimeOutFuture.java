package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import java.util.concurrent.Future;

/**
 * A submitted task kept in the expiry map until its timetout() has passed. cause is made at submit
 * time, so its stack shows who submitted the task.
 */
public class YdbTimeoutSubmitService$TimeOutFuture<V> {
	final Future<V> task;
	final YdbTimeoutSubmitService.CallableWithName<V> command;
	final NothingException cause;

	public YdbTimeoutSubmitService$TimeOutFuture(Future<V> task, YdbTimeoutSubmitService.CallableWithName<V> command,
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
		return "running " + (MillisecondClock.CLOCK.now() - command.getStartTs()) + "ms";
	}

	/**
	 * True once the task has run longer than its timetout() seconds; time spent queued does not
	 * count.
	 */
	public boolean isTimeout() {
		return MillisecondClock.CLOCK.now() - command.getStartTs() > command.timetout() * 1000L;
	}

	/**
	 * Called once the task has been cancelled for running past its timeout: logs and reports it.
	 */
	public void timeout() {
		String msg = "task timeout after " + command.timetout() + "s: " + getRunStatus() + "," + command.debugmsg();
		YdbTimeoutSubmitService.LOG.error(msg, cause);
		HeartBeatRunTimeWarnExceptions.reportException("YdbTimeoutSubmitService_timeout", new RuntimeException(msg, cause));
	}
}
