/*
 * Checks that free stops the heartbeat thread and that a second Start makes a new one.
 * sleepingLoop polls every thread's stack for up to about 60 seconds (600 passes of 100 ms). It
 * looks for a thread named solrRequestServer_ya100 whose top frame is a sleep method, skipping the
 * given old thread.
 */
package cn.net.zalsaza.ydb.handle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.StorageTestSupport;

import org.junit.Test;

public class YdbSqlHeartBeatTest {

	/** The heartbeat loop once it sleeps between passes. */
	static Thread sleepingLoop(Thread old) throws Exception {
		for (int t = 0; t < 600; t++) {
			for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] st = e.getValue();
				if (e.getKey() != old && e.getKey().getName().equals("solrRequestServer_ya100") && st.length > 0
						&& st[0].getMethodName().startsWith("sleep")) {
					return e.getKey();
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no heartbeat loop");
	}

	@Test
	public void freeEndsTheLoopAndStartBeginsANewOne() throws Exception {
		StorageTestSupport.base();
		YdbSqlHeartBeat hb = new YdbSqlHeartBeat();
		hb.Start();
		Thread loop = sleepingLoop(null);
		hb.free();
		loop.join(10000);
		assertFalse(loop.isAlive());
		hb.Start();
		// Passing the ended loop makes the search return a different thread, so a live result
		// proves Start made a new loop.
		assertTrue(sleepingLoop(loop).isAlive());
		hb.free();
	}
}
