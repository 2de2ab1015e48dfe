/*
 * Keeps recent runtime exceptions per type in two time-limited caches and renders them as HTML
 * fragments. reportException logs the full error to SqlStatLogger, then adds one line, keyed by a
 * counter and a timestamp, to the type's bucket in both RECENT and LONGTIME. GetReportQuick lists
 * what RECENT still holds. GetReport lists LONGTIME entries minus any key RECENT still holds, so
 * the two reports never show the same key. Bucket updates and report building all hold Lock, and
 * reports render from copies of the buckets.
 */
package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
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

public class HeartBeatRunTimeExceptions
{
	/**
	 * Process-wide counter that gives each report a distinct key prefix.
	 */
	static AtomicLong cnt = new AtomicLong(0);

	static Object Lock = new Object();

	public static void reportException(String type, Throwable throwable)
	{
		// When HeartBeatException.hasAdd returns true the throwable is skipped entirely, log line
		// included.
		if (HeartBeatException.hasAdd(throwable))
			return;

		long req_id = HeartBeatException.GlobalReqId();

		SqlStatLogger.log("ERROR", "ERROR_REPORT", type, req_id + " " + StormUtils.stringify_error(throwable),
			new HashMap<String, String>(1));

		// The log receives the full stringified error, while the caches keep only the request id
		// and the StormUtils.getLineInfo text.
		String info = req_id + " " + StormUtils.getLineInfo(throwable);
		long now = cnt.incrementAndGet();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// Example: the 17th report, made at 09:30:05, gets a key of "17_" followed by the date and
		// "_093005". The counter keeps keys distinct even when two reports fall in the same
		// second.
		String key = now + "_" + sdf.format(new Date(MillisecondClock.CLOCK.now()));
		synchronized (Lock)
		{
			Map<String, String> bucket = HeartBeatRunTimeExceptions.Lazy.LAZY().RECENT.get(type);
			if (bucket == null)
			{
				// A type with no bucket gets a fresh map from StormUtils.LRUMap, sized by
				// hbSubErrors.
				bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			bucket.put(key, info);
			// The bucket is put back each time because a newly made bucket reaches the cache only
			// here. The same key and text then go into a separate LONGTIME bucket.
			HeartBeatRunTimeExceptions.Lazy.LAZY().RECENT.put(type, bucket);

		}

		synchronized (Lock)
		{
			Map<String, String> bucket = HeartBeatRunTimeExceptions.Lazy.LAZY().LONGTIME.get(type);
			if (bucket == null)
			{
				bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			bucket.put(key, info);
			HeartBeatRunTimeExceptions.Lazy.LAZY().LONGTIME.put(type, bucket);
		}
	}

	/**
	 * Copies each RECENT bucket, then writes a "<br>" line with the type in bold and one "<br>"
	 * line per entry. Carriage returns are removed and newlines become ";", so each entry stays on
	 * one line, and an empty RECENT gives an empty string.
	 */
	public static String GetReportQuick()
	{
		synchronized (Lock)
		{
			StringBuffer sb = new StringBuffer();
			HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();

			HeartBeatRunTimeExceptions.Lazy.LAZY().RECENT
					.forEach(new HeartBeatRunTimeExceptions.CopyRecentBucket(all));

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

			return sb.toString();
		}
	}

	/**
	 * Example: LONGTIME holds keys 1_, 2_ and 3_ for a type while RECENT still holds 3_, so the
	 * report lists 1_ and 2_. If RECENT holds all three, the type is left out, and types appear
	 * underlined rather than bold.
	 */
	public static String GetReport()
	{
		synchronized (Lock)
		{
			StringBuffer sb = new StringBuffer();
			HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();

			HeartBeatRunTimeExceptions.Lazy.LAZY().LONGTIME
					.forEach(new HeartBeatRunTimeExceptions.CopyLongtimeBucket(all));

			// drop the entries that are still in the recent cache
			HeartBeatRunTimeExceptions.Lazy.LAZY().RECENT
					.forEach(new HeartBeatRunTimeExceptions.DropRecentKeys(all));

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
	 * Both caches are sized by hbErrors with the default policy. RECENT expires after HbExceptionRecentTimeout
	 * and LONGTIME after HbExceptionLongTimeout. GetReport shows only what LONGTIME keeps after RECENT lets
	 * it go.
	 */
	public static class Lazy {
		public ObjectCache<String, Map<String, String>> RECENT =
				new ObjectCache<String, Map<String, String>>(
						UniqConfig.INSTANCE().hbErrors(),
						CacheConfig.getInstance().scheduler,
						UniqConfig.INSTANCE().HbExceptionRecentTimeout(),
						null,
						null);
		public ObjectCache<String, Map<String, String>> LONGTIME =
				new ObjectCache<String, Map<String, String>>(
						UniqConfig.INSTANCE().hbErrors(),
						CacheConfig.getInstance().scheduler,
						UniqConfig.INSTANCE().HbExceptionLongTimeout(),
						null,
						null);
		private static Object LOCK = new Object();
		private static HeartBeatRunTimeExceptions.Lazy LAZYY = null;

		/**
		 * Creation happens under its own LOCK, so both caches are built once, on first use.
		 */
		public static HeartBeatRunTimeExceptions.Lazy LAZY() {
			synchronized (LOCK) {
				if (LAZYY == null)
					LAZYY = new HeartBeatRunTimeExceptions.Lazy();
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
		 * type, and drops the type once nothing remains. Types found only in RECENT are ignored.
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
