package cn.net.zalsaza.ydb.heartbeat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared by the heartbeat error reports: the request ids their lines carry, and the errors
 * already reported (held weakly), so an error passed up through several reporters is kept once.
 */
public class HeartBeatException {
	private static final AtomicLong REQ_ID = new AtomicLong(0);
	private static final Map<Throwable, Boolean> ADDED = Collections
			.synchronizedMap(new WeakHashMap<Throwable, Boolean>());

	public static long GlobalReqId() {
		return REQ_ID.incrementAndGet();
	}

	/**
	 * True when throwable was seen before; otherwise it is remembered and false is returned.
	 */
	public static boolean hasAdd(Throwable throwable) {
		return ADDED.put(throwable, Boolean.TRUE) != null;
	}
}
