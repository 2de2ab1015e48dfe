/*
 * Records SQL warnings per type with the same two-cache scheme as the runtime exceptions,
 * accepting either a text message or a throwable. Both reportException overloads log to
 * SqlStatLogger under "ERROR_SQL_WARN", then add one keyed entry to the type's bucket in RECENT
 * and in LONGTIME. The two overloads share one counter for key prefixes. GetReportQuick renders
 * RECENT, and GetReport renders LONGTIME minus any key RECENT still holds. Bucket work and report
 * building hold Lock, and reports render from copies.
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

public class HeartBeatRunTimeSqlWarnExceptions
{
	/**
	 * The text overload does no duplicate check and uses no request id. The log receives the full
	 * message, while both caches store the result of StringUtils.cutForLog.
	 */
	public static void reportException(String type, String errobj)
	{
		SqlStatLogger.log("ERROR", "ERROR_SQL_WARN", type, errobj, new HashMap<String, String>(1));
		errobj = StringUtils.cutForLog(errobj);

		// Example: the fifth report, made at 14:22:10, gets "5_" followed by the date and
		// "_142210". The counter is shared with the throwable overload, so their keys never
		// collide.
		long now = cnt.incrementAndGet();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String key = now + "_" + sdf.format(new Date(MillisecondClock.CLOCK.now()));
		synchronized (Lock)
		{
			Map<String, String> bucket = HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().RECENT.get(type);
			if (bucket == null)
			{
				// A type with no bucket gets a fresh map from StormUtils.LRUMap, sized by
				// hbSubErrors as for the error caches.
				bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			bucket.put(key, errobj);

			// The bucket is put back each time because a newly made bucket reaches the cache only
			// here.
			HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().RECENT.put(type, bucket);
		}

		synchronized (Lock)
		{
			Map<String, String> bucket = HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().LONGTIME.get(type);
			if (bucket == null)
			{
				bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			bucket.put(key, errobj);
			HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().LONGTIME.put(type, bucket);
		}
	}

	static AtomicLong cnt = new AtomicLong(0);

	/**
	 * Skipped when HeartBeatException.hasAdd returns true. Otherwise the log gets the request id
	 * plus the full stringified error, and the caches store the request id plus the line info.
	 */
	public static void reportException(String type, Throwable throwable)
	{
		if (HeartBeatException.hasAdd(throwable))
			return;

		long req_id = HeartBeatException.GlobalReqId();

		SqlStatLogger.log("ERROR", "ERROR_SQL_WARN", type, req_id + " " + StormUtils.stringify_error(throwable), new HashMap<String, String>(1));

		// Key building and both cache updates happen in one locked block, so a report, which also
		// holds Lock, sees both new entries or neither.
		synchronized (Lock)
		{

			String info = req_id + " " + StormUtils.getLineInfo(throwable);

			long now = cnt.incrementAndGet();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String key = now + "_" + sdf.format(new Date(MillisecondClock.CLOCK.now()));

			Map<String, String> bucket = HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().RECENT.get(type);
			if (bucket == null)
			{
				bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			bucket.put(key, info);

			HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().RECENT.put(type, bucket);

			// LONGTIME gets its own bucket with the same key and text, so DropRecentKeys can match
			// keys across the two caches.
			Map<String, String> warnbucket = HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().LONGTIME.get(type);
			if (warnbucket == null)
			{
				warnbucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			warnbucket.put(key, info);
			HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().LONGTIME.put(type, warnbucket);

		}
	}

	static Object Lock = new Object();

	/**
	 * The buffers are created outside Lock but filled under it. Each type is shown in bold with
	 * one "<br>" line per entry, "\r" removed and "\n" turned into ";", and an empty RECENT gives
	 * an empty string.
	 */
	public static String GetReportQuick()
	{
		StringBuffer sb = new StringBuffer();

		HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();

		synchronized (Lock)
		{
			HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().RECENT
					.forEach(new HeartBeatRunTimeSqlWarnExceptions.CopyRecentBucket(all));

			for (Map.Entry<String, Map<String, String>> entry : all.entrySet())
			{
				sb.append("<br>\r\n");
				sb.append("<b>" + entry.getKey() + "</b>");

				for (Map.Entry<String, String> e : entry.getValue().entrySet())
				{
					sb.append("<br>\r\n").append(
							"<b>" + e.getKey() + "</b>:"
									+ String.valueOf(e.getValue()).replaceAll("\r", "").replaceAll("\n", ";"));
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Example: a type with LONGTIME keys 4_ and 9_ and RECENT key 9_ shows only 4_. A type whose
	 * keys are all still in RECENT is left out, and types appear underlined.
	 */
	public static String GetReport()
	{
		synchronized (Lock)
		{
			StringBuffer sb = new StringBuffer();
			HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();

			HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().LONGTIME
					.forEach(new HeartBeatRunTimeSqlWarnExceptions.CopyLongtimeBucket(all));

			// drop the entries that are still in the recent cache
			HeartBeatRunTimeSqlWarnExceptions.Lazy.LAZY().RECENT
					.forEach(new HeartBeatRunTimeSqlWarnExceptions.DropRecentKeys(all));

			for (Map.Entry<String, Map<String, String>> entry : all.entrySet())
			{
				sb.append("<br>\r\n");
				sb.append("<u>" + entry.getKey() + "</u>");

				for (Map.Entry<String, String> e : entry.getValue().entrySet())
				{
					sb.append("<br>\r\n").append(
							"<b>" + e.getKey() + "</b>:"
									+ String.valueOf(e.getValue()).replaceAll("\r", "").replaceAll("\n", ";"));
				}
			}

			return sb.toString();
		}
	}

	/**
	 * Both caches are sized by hbWarnErrors. RECENT shares HbExceptionRecentTimeout with the error caches,
	 * while LONGTIME uses its own HbWarnLongTimeout. GetReport shows what LONGTIME keeps after RECENT
	 * expires it.
	 */
	public static class Lazy {
		public ObjectCache<String, Map<String, String>> RECENT =
				new ObjectCache<String, Map<String, String>>(
						UniqConfig.INSTANCE().hbWarnErrors(),
						CacheConfig.getInstance().scheduler,
						UniqConfig.INSTANCE().HbExceptionRecentTimeout(),
						null,
						null);
		public ObjectCache<String, Map<String, String>> LONGTIME =
				new ObjectCache<String, Map<String, String>>(
						UniqConfig.INSTANCE().hbWarnErrors(),
						CacheConfig.getInstance().scheduler,
						UniqConfig.INSTANCE().HbWarnLongTimeout(),
						null,
						null);
		private static Object LOCK = new Object();
		private static HeartBeatRunTimeSqlWarnExceptions.Lazy LAZYY = null;

		/**
		 * Creation happens under its own LOCK, so both caches are built once, on first use.
		 */
		public static HeartBeatRunTimeSqlWarnExceptions.Lazy LAZY() {
			synchronized (LOCK) {
				if (LAZYY == null)
					LAZYY = new HeartBeatRunTimeSqlWarnExceptions.Lazy();
				return LAZYY;
			}
		}
	}

	/**
	 * Stores a new HashMap per type, so rendering and the later key removals never touch the
	 * cached buckets.
	 */
	static final class CopyRecentBucket implements EntryVisitor<String, Map<String, String>> {
		final HashMap all;

		CopyRecentBucket(HashMap all) {
			this.all = all;
		}

		@Override
		public void each(String key, Map<String, String> value) {
			all.put(key, new HashMap<String, String>(value));
		}
	}

	/**
	 * Same copy as CopyRecentBucket, applied to the LONGTIME side of GetReport.
	 */
	static final class CopyLongtimeBucket implements EntryVisitor<String, Map<String, String>> {
		final HashMap all;

		CopyLongtimeBucket(HashMap all) {
			this.all = all;
		}

		@Override
		public void each(String key, Map<String, String> value) {
			all.put(key, new HashMap<String, String>(value));
		}
	}

	static final class DropRecentKeys implements EntryVisitor<String, Map<String, String>> {
		final HashMap all;

		DropRecentKeys(HashMap all) {
			this.all = all;
		}

		/**
		 * Removes every key this RECENT bucket holds from the copied LONGTIME bucket of the same
		 * type, and drops the type once it is empty. Types found only in RECENT are ignored.
		 */
		@Override
		public void each(String key, Map<String, String> value) {
			Map<String, String> tmp = (Map<String, String>) all.get(key);
			if (tmp != null) {
				for (Map.Entry<String, String> entry : value.entrySet()) {
					tmp.remove(entry.getKey());
				}

				if (tmp.size() == 0)
					all.remove(key);
			}
		}
	}
}
