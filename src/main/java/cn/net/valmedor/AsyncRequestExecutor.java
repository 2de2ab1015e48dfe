package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The asynchronous requests of this worker: request id -> host -> {state name, message, time}.
 * async.get=0 lists all of them, async.get=id the states of one.
 */
public class AsyncRequestExecutor {
	private static final ConcurrentHashMap<Long, ConcurrentHashMap<String, Object[]>> requests = new ConcurrentHashMap<Long, ConcurrentHashMap<String, Object[]>>();

	public static HashMap<Long, HashMap<String, Object[]>> getAllRequests() {
		HashMap<Long, HashMap<String, Object[]>> all = new HashMap<Long, HashMap<String, Object[]>>();
		for (Long id : requests.keySet()) {
			all.put(id, getRequestRecords(id));
		}
		return all;
	}

	/** A request this worker never saw answers miss for this host. */
	public static HashMap<String, Object[]> getRequestRecords(long id) {
		ConcurrentHashMap<String, Object[]> r = requests.get(id);
		HashMap<String, Object[]> ret = new HashMap<String, Object[]>();
		if (r == null) {
			ret.put(Utils.getDebugIp(), new Object[] { RequestState.miss.name(), "not found request " + id, System.currentTimeMillis() });
		} else {
			ret.putAll(r);
		}
		return ret;
	}
}
