/*
 * Submits two tasks through YdbTimeoutSubmitService: one that sleeps a minute with a timeout of 1,
 * and one that finishes in 100 ms with a timeout of 10. It expects the quick result, a cancelled
 * slow future, and a heartbeat warning that names both the slow task's message and
 * YdbTimeoutSubmitService_timeout.
 */
package cn.net.zalsaza.ydb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class YdbTimeoutSubmitServiceTest {

	@Test
	public void taskPastItsTimeoutIsCancelledAndReportedOneWithinReturns() throws Exception {
		NamedThreadPool.AutoShutdownPool pool = NamedThreadPool.createWithName_PoolCache(2, "YdbTimeoutSubmitServiceTest");
		YdbTimeoutSubmitService<String> service = new YdbTimeoutSubmitService<String>(pool);
		// The nanoTime suffix makes the message unique, so a report left by another test in the
		// same JVM cannot satisfy the checks.
		final String msg = "slowtask_" + System.nanoTime();
		Future<String> slow = service.submitydb(msg, 1, new Callable<String>() {
			@Override
			public String call() throws Exception {
				Thread.sleep(60000);
				return "late";
			}
		});
		Future<String> quick = service.submitydb("quicktask", 10, new Callable<String>() {
			@Override
			public String call() throws Exception {
				Thread.sleep(100);
				return "done";
			}
		});
		// The quick task returns while the slow one is still sleeping.
		assertEquals("done", quick.get(5, TimeUnit.SECONDS));
		try {
			slow.get(10, TimeUnit.SECONDS);
			fail();
		} catch (CancellationException expected) {
		}
		assertTrue(slow.isCancelled());
		// the timeout report goes into the heartbeat warnings
		long end = System.currentTimeMillis() + 5000;
		// The report can arrive after get has already thrown, so poll up to 5 s for the unique
		// message.
		while (!HeartBeatRunTimeWarnExceptions.GetReportQuick().contains(msg) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(HeartBeatRunTimeWarnExceptions.GetReportQuick().contains("YdbTimeoutSubmitService_timeout"));
		assertTrue(HeartBeatRunTimeWarnExceptions.GetReportQuick().contains(msg));
	}
}
