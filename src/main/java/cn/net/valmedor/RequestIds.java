package cn.net.valmedor;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids unique within and across worker processes; exports put them into their file names.
 */
public class RequestIds {
	private static final String PROCESS = UUID.randomUUID().toString();
	private static final AtomicLong SEQ = new AtomicLong(0);

	public static String get() {
		return PROCESS + "_" + SEQ.incrementAndGet();
	}
}
