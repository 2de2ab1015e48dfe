/*
 * Each warning is written in full to the statistics log and into two time-limited caches. Both
 * caches are keyed by report type, and each type holds a small map of entries keyed by a counter
 * and the time. add writes every entry into both caches. The report methods copy the caches under
 * the same lock and render them as HTML lines, and GetReport subtracts the recent entries from the
 * long-lived ones by key.
 */
package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.EntryVisitor;
import cn.net.valmedor.ObjectCache;
import cn.net.valmedor.SqlStatLogger;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Same two-cache scheme as HeartBeatRunTimeSqlWarnExceptions, for warnings (errors the program
 * recovers from). RECENT feeds GetReportQuick; GetReport lists what LONGTIME keeps after RECENT
 * has let it go.
 */
public class HeartBeatRunTimeWarnExceptions
{
	/**
	 * Holds the caches so they are built on the first LAZY call rather than when the class loads;
	 * LAZY is synchronized, so only one instance is ever made.
	 */
	static class Lazy {
		ObjectCache<String, Map<String, String>> RECENT = new ObjectCache<String, Map<String, String>>(
				UniqConfig.INSTANCE().hbWarnErrors(), CacheConfig.getInstance().scheduler,
				UniqConfig.INSTANCE().HbExceptionRecentTimeout(), null, null);
		ObjectCache<String, Map<String, String>> LONGTIME = new ObjectCache<String, Map<String, String>>(
				UniqConfig.INSTANCE().hbWarnErrors(), CacheConfig.getInstance().scheduler,
				UniqConfig.INSTANCE().HbWarnLongTimeout(), null, null);
		private static Lazy LAZYY = null;

		static synchronized Lazy LAZY() {
			if (LAZYY == null)
				LAZYY = new Lazy();
			return LAZYY;
		}
	}

	static AtomicLong cnt = new AtomicLong(0);
	static Object Lock = new Object();

	/**
	 * The full text goes to SqlStatLogger; the caches keep its StringUtils.cutForLog form.
	 */
	public static void reportException(String type, String errobj)
	{
		SqlStatLogger.log("ERROR", "ERROR_WARN", type, errobj, new HashMap<String, String>(1));
		add(type, StringUtils.cutForLog(errobj));
	}

	/**
	 * Skips errors HeartBeatException already holds and stores the request id with the line info.
	 */
	public static void reportException(String type, Throwable throwable)
	{
		// A throwable is recorded only on its first report; any later report of the same object,
		// from this or another reporter sharing HeartBeatException, stops here.
		if (HeartBeatException.hasAdd(throwable))
			return;
		long req_id = HeartBeatException.GlobalReqId();
		SqlStatLogger.log("ERROR", "ERROR_WARN", type, req_id + " " + StormUtils.stringify_error(throwable),
				new HashMap<String, String>(1));
		add(type, req_id + " " + StormUtils.getLineInfo(throwable));
	}

	private static void add(String type, String info)
	{
		// The counter prefix keeps keys distinct within the same second.
		String key = cnt.incrementAndGet() + "_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(MillisecondClock.CLOCK.now()));
		synchronized (Lock)
		{
			// The key is computed once before this loop, so an entry has the same key in RECENT
			// and LONGTIME, and GetReport relies on that to subtract one from the other.
			for (ObjectCache<String, Map<String, String>> cache : new ObjectCache[] { Lazy.LAZY().RECENT,
					Lazy.LAZY().LONGTIME })
			{
				Map<String, String> bucket = cache.get(type);
				if (bucket == null)
				{
					// Each cache gets its own bucket map, sized by hbSubErrors, so the two copies
					// of an entry are held separately.
					bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
				}
				bucket.put(key, info);
				cache.put(type, bucket);
			}
		}
	}

	private static HashMap<String, Map<String, String>> copy(ObjectCache<String, Map<String, String>> cache)
	{
		final HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();
		cache.forEach(new EntryVisitor<String, Map<String, String>>() {
			@Override
			public void each(String key, Map<String, String> value) {
				// Each bucket is copied, so GetReport can remove keys from its copy without
				// changing the cached maps.
				all.put(key, new HashMap<String, String>(value));
			}
		});
		return all;
	}

	private static String format(HashMap<String, Map<String, String>> all, String tag)
	{
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, Map<String, String>> entry : all.entrySet())
		{
			sb.append("<br>\r\n");
			sb.append("<" + tag + ">" + entry.getKey() + "</" + tag + ">");
			for (Map.Entry<String, String> e : entry.getValue().entrySet())
			{
				// Line breaks in the text are flattened so that each entry stays on one HTML line:
				// "a\r\nb" becomes "a;b".
				sb.append("<br>\r\n").append(
						"<b>" + e.getKey() + "</b>:"
								+ String.valueOf(e.getValue()).replaceAll("\r", "").replaceAll("\n", ";"));
			}
		}
		return sb.toString();
	}

	public static String GetReportQuick()
	{
		synchronized (Lock)
		{
			return format(copy(Lazy.LAZY().RECENT), "b");
		}
	}

	public static String GetReport()
	{
		synchronized (Lock)
		{
			HashMap<String, Map<String, String>> all = copy(Lazy.LAZY().LONGTIME);
			for (Map.Entry<String, Map<String, String>> recent : copy(Lazy.LAZY().RECENT).entrySet())
			{
				Map<String, String> tmp = all.get(recent.getKey());
				if (tmp != null)
				{
					// Example: for one type, LONGTIME holds keys k1, k2 and k3, and RECENT holds
					// k2 and k3, so only k1 is listed. A type whose entries are all still recent
					// is left out entirely.
					tmp.keySet().removeAll(recent.getValue().keySet());
					if (tmp.isEmpty())
						all.remove(recent.getKey());
				}
			}
			return format(all, "u");
		}
	}
}
