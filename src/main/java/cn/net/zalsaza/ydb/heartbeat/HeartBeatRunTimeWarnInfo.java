/*
 * Notes are stored by type in one time-limited cache, and each type holds a small map of lines
 * keyed by a counter and the note's time. report and GetReport both synchronize on Lock, so a
 * type's map is never read while a note is being put into it. GetReport renders each type in
 * italics, followed by its lines.
 */
package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.EntryVisitor;
import cn.net.valmedor.ObjectCache;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Notes (not errors) for the heartbeat page, per type: the last hbInfoSubErrors lines of each type,
 * kept for HbInfoReportTimeout seconds after the type's last note.
 */
public class HeartBeatRunTimeWarnInfo
{
	/**
	 * Built on the first LAZY call, so the cache and the config values it uses are read at first
	 * use, not when the class loads.
	 */
	static class Lazy {
		ObjectCache<String, Map<String, String>> INFO = new ObjectCache<String, Map<String, String>>(
				UniqConfig.INSTANCE().hbErrors(), CacheConfig.getInstance().scheduler,
				UniqConfig.INSTANCE().HbInfoReportTimeout(), null, null);
		private static Lazy LAZYY = null;

		static synchronized Lazy LAZY() {
			if (LAZYY == null)
				LAZYY = new Lazy();
			return LAZYY;
		}
	}

	static AtomicLong cnt = new AtomicLong(0);
	static Object Lock = new Object();

	public static void report(String type, String info)
	{
		// The counter goes before the timestamp, so two notes in the same second still get
		// different keys.
		String key = cnt.incrementAndGet() + "_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(MillisecondClock.CLOCK.now()));
		synchronized (Lock)
		{
			Map<String, String> bucket = Lazy.LAZY().INFO.get(type);
			if (bucket == null)
			{
				bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbInfoSubErrors());
			}
			bucket.put(key, info);
			Lazy.LAZY().INFO.put(type, bucket);
		}
	}

	public static String GetReport()
	{
		final StringBuffer sb = new StringBuffer();
		synchronized (Lock)
		{
			Lazy.LAZY().INFO.forEach(new EntryVisitor<String, Map<String, String>>() {
				@Override
				public void each(String type, Map<String, String> lines) {
					sb.append("<br>\r\n").append("<i>" + type + "</i>");
					// Lines are printed from a sorted copy ordered by key text, and line breaks
					// inside a line become semicolons.
					for (Map.Entry<String, String> e : new TreeMap<String, String>(lines).entrySet())
					{
						sb.append("<br>\r\n").append("<b>" + e.getKey() + "</b>:"
								+ String.valueOf(e.getValue()).replaceAll("\r", "").replaceAll("\n", ";"));
					}
				}
			});
		}
		return sb.toString();
	}
}
