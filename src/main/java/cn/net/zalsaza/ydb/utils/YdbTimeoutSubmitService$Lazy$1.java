package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.EntryVisitor;
import cn.net.valmedor.ExpiryListener;
import cn.net.valmedor.SqlStatLogger;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Expire listener for expires_map. All work is queued onto owner.check instead of running in the
 * caller's thread.
 */
class YdbTimeoutSubmitService$Lazy$1 implements
		ExpiryListener<Long, YdbTimeoutSubmitService$TimeOutFuture<?>>{
	final YdbTimeoutSubmitService$Lazy owner;

	YdbTimeoutSubmitService$Lazy$1(YdbTimeoutSubmitService$Lazy owner) {
		this.owner = owner;
	}

	@Override
	public void expire(final Long key, final YdbTimeoutSubmitService$TimeOutFuture<?> value) {
		owner.check.execute(new Runnable() {

			@Override
			public void run() {
				try {
					if (value == null) {
						return;
					}
					if (value.task.isDone() || value.task.isCancelled()) {
						return;
					}
					// Not yet past its own timetout(): keep watching it.
					if (!value.isTimeout()) {
						owner.expires_map.put(key, value);
						return;
					}
					// cancel(true) interrupts the worker thread before the timeout handling runs.
					value.task.cancel(true);
					value.timeout();

				} catch (Throwable e) {
					YdbTimeoutSubmitService.LOG.error("checkIfTimeout err:" + key, e);
				}
			}
		});
	}

	@Override
	public void commit() {
		if (YdbTimeoutSubmitService$Lazy.LAZY().refreshCheck.check()) {
			owner.check.execute(new Runnable() {
				@Override
				public void run() {
					final StringBuffer hasdelstr = new StringBuffer();
					final AtomicInteger finalsize = new AtomicInteger();
					final StringBuffer runnings = new StringBuffer();
					owner.expires_map
							.forEach(new EntryVisitor<Long, YdbTimeoutSubmitService$TimeOutFuture<?>>() {
								@Override
								public void each(Long key,
										YdbTimeoutSubmitService$TimeOutFuture<?> value) {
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
					// finalsize counts only unfinished tasks; expires_map.size() also counts
					// finished entries still held.
					YdbTimeoutSubmitService.LAST_LIVE_TIMEOUT_SIZE.set(finalsize.get());
					YdbTimeoutSubmitService.LOG.info("expires_map finish: size:"
							+ finalsize.get() + "@" + owner.expires_map.size()+","+StringUtils.cutForLog(hasdelstr.toString()));
					LinkedHashMap<String, String> slowsqlinfo = new LinkedHashMap<String, String>();
					slowsqlinfo.put("running_lyn", String.valueOf(finalsize.get()));
					slowsqlinfo.put("allthread_lyn", String.valueOf(owner.expires_map.size()));
					SqlStatLogger.record("POOL", "THREAD_SUBMIT", "INTO", runnings.toString(), slowsqlinfo);
				}
			});
		}
	}
}
