/*
 * Reports errors and SQL warnings through HeartBeatRunTimeExceptions and
 * HeartBeatRunTimeSqlWarnExceptions. Each one first appears only in the quick report, then, once
 * it ages out of the recent cache, only in the full report. The first two tests swap the lazy
 * holder's RECENT cache for a one-second one and restore the old cache in finally, so other tests
 * keep the default. Message texts carry System.nanoTime to stay unique across runs.
 */
package cn.net.zalsaza.ydb.heartbeat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.ObjectCache;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The recent part keeps an error for ydb.hb.exception.timeout.recent seconds (an hour by default);
 * these tests give it one second, through the field the reports read.
 */
public class HeartBeatRunTimeExceptionsTest {

	/**
	 * A fresh cache whose 1 is the one-second hold time; it runs on the shared CacheConfig
	 * scheduler.
	 */
	static ObjectCache<String, Map<String, String>> oneSecond() {
		return new ObjectCache<String, Map<String, String>>(10, CacheConfig.getInstance().scheduler, 1, null, null);
	}

	/** Waits until the report no longer holds text (the recent part lets it go within 1.5 s). */
	static void waitGone(Callable<String> report, String text) throws Exception {
		// Polls every 50 ms for at most 5 s. On timeout it returns silently, leaving the following
		// assertFalse to fail.
		long end = System.currentTimeMillis() + 5000;
		while (report.call().contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	@Test
	public void reportedErrorMovesFromRecentToTheReport() throws Exception {
		HeartBeatRunTimeExceptions.Lazy lazy = HeartBeatRunTimeExceptions.Lazy.LAZY();
		ObjectCache<String, Map<String, String>> recent = lazy.RECENT;
		lazy.RECENT = oneSecond();
		try {
			String text = "disk gone " + System.nanoTime();
			HeartBeatRunTimeExceptions.reportException("hbtest_error", new RuntimeException(text));
			// Right after reporting, the text is in the quick report but not yet in the full one.
			assertTrue(HeartBeatRunTimeExceptions.GetReportQuick().contains(text));
			assertFalse(HeartBeatRunTimeExceptions.GetReport().contains(text));

			waitGone(new Callable<String>() {
				public String call() {
					return HeartBeatRunTimeExceptions.GetReportQuick();
				}
			}, text);
			assertFalse(HeartBeatRunTimeExceptions.GetReportQuick().contains(text));
			String report = HeartBeatRunTimeExceptions.GetReport();
			// The full report shows the key underlined, here as <u>hbtest_error</u>.
			assertTrue(report.contains("<u>hbtest_error</u>"));
			assertTrue(report.contains(text));
		} finally {
			lazy.RECENT = recent;
		}
	}

	@Test
	public void sqlWarningMovesFromRecentToTheReport() throws Exception {
		HeartBeatRunTimeSqlWarnExceptions.Lazy lazy = HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY();
		ObjectCache<String, Map<String, String>> recent = lazy.RECENT;
		lazy.RECENT = oneSecond();
		try {
			String text = "slow sql " + System.nanoTime();
			HeartBeatRunTimeSqlWarnExceptions.reportException("hbtest_sql", text);
			assertTrue(HeartBeatRunTimeSqlWarnExceptions.GetReportQuick().contains(text));
			assertFalse(HeartBeatRunTimeSqlWarnExceptions.GetReport().contains(text));

			waitGone(new Callable<String>() {
				public String call() {
					return HeartBeatRunTimeSqlWarnExceptions.GetReportQuick();
				}
			}, text);
			assertFalse(HeartBeatRunTimeSqlWarnExceptions.GetReportQuick().contains(text));
			assertTrue(HeartBeatRunTimeSqlWarnExceptions.GetReport().contains(text));
		} finally {
			lazy.RECENT = recent;
		}
	}

	@Test
	public void anErrorPassedUpTwiceIsKeptOnce() throws Exception {
		RuntimeException e = new RuntimeException("twice " + System.nanoTime());
		HeartBeatRunTimeExceptions.reportException("hbtest_twice", e);
		HeartBeatRunTimeExceptions.reportException("hbtest_twice", e);
		String quick = HeartBeatRunTimeExceptions.GetReportQuick();
		// The same exception object reported twice under one key must appear exactly once:
		// present, with equal first and last index.
		assertTrue(quick.indexOf(e.getMessage()) == quick.lastIndexOf(e.getMessage()) && quick.contains(e.getMessage()));
	}
}
