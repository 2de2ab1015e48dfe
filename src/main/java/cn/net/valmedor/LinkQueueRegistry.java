package cn.net.valmedor;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The SQL requests of the HTTP front end that are accepted and not yet finished, by request id;
 * /sparksql turns requests away while more than ydb.request.max.queue.size are pending.
 */
public class LinkQueueRegistry {
	private static final LinkQueueRegistry INSTANCE = new LinkQueueRegistry();

	public static LinkQueueRegistry getInstance() {
		return INSTANCE;
	}

	public final ConcurrentHashMap<Long, Long> requests = new ConcurrentHashMap<Long, Long>();
}
