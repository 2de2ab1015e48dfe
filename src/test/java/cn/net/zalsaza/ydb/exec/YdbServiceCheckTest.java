/*
 * Checks YdbServiceCheck.isSocketLive on two loopback ports: one that is listening, and one that
 * was bound and then closed at once.
 */
package cn.net.zalsaza.ydb.exec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class YdbServiceCheckTest {
	@Test
	public void liveOnAListeningPortAndNotOnAClosedOne() throws Exception {
		ServerSocket live = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Port 0 lets the system pick a free port, so the closed port's number was free a moment
		// ago.
		ServerSocket gone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int closedPort = gone.getLocalPort();
		gone.close();
		try {
			assertTrue(YdbServiceCheck.isSocketLive("127.0.0.1", live.getLocalPort()));
			assertFalse(YdbServiceCheck.isSocketLive("127.0.0.1", closedPort));
		} finally {
			live.close();
		}
	}
}
