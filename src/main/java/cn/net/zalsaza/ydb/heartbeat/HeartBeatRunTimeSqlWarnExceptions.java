package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.SqlStatLogger;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Same two-cache scheme as HeartBeatRunTimeExceptions, applied to SQL warnings. It has its own
 * counter, lock and caches.
 */
public class HeartBeatRunTimeSqlWarnExceptions
{
	/**
	 * String variant. The full text goes to SqlStatLogger, but only the StringUtils.cutForLog form
	 * is kept in the caches. No duplicate check is made here.
	 */
	public static void reportException(String type, String errobj)
	{
		SqlStatLogger.log("ERROR", "ERROR_SQL_WARN", type, errobj, new HashMap<String, String>(1));
		errobj = StringUtils.cutForLog(errobj);

		long now = cnt.incrementAndGet();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String key = now + "_" + sdf.format(new Date(MillisecondClock.CLOCK.now()));
		synchronized (Lock)
		{
			Map<String, String> bucket = HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().RECENT.get(type);
			if (bucket == null)
			{
				bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			bucket.put(key, errobj);

			HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().RECENT.put(type, bucket);
		}

		// The second lock block is separate, so a report running between the blocks sees the entry
		// in RECENT but not yet in LONGTIME.
		synchronized (Lock)
		{
			Map<String, String> bucket = HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().LONGTIME.get(type);
			if (bucket == null)
			{
				bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			bucket.put(key, errobj);
			HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().LONGTIME.put(type, bucket);
		}
	}

	static AtomicLong cnt = new AtomicLong(0);

	/**
	 * Throwable variant. It skips errors HeartBeatException already holds and stores the request
	 * id with the line info.
	 */
	public static void reportException(String type, Throwable throwable)
	{
		if (HeartBeatException.hasAdd(throwable))
			return;

		long req_id = HeartBeatException.GlobalReqId();

		SqlStatLogger.log("ERROR", "ERROR_SQL_WARN", type, req_id + " " + StormUtils.stringify_error(throwable), new HashMap<String, String>(1));

		// Both caches are updated inside one lock block, so a report sees the entry in both or in
		// neither.
		synchronized (Lock)
		{

			String info = req_id + " " + StormUtils.getLineInfo(throwable);

			// The counter prefix keeps keys distinct within the same second.
			long now = cnt.incrementAndGet();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String key = now + "_" + sdf.format(new Date(MillisecondClock.CLOCK.now()));

			Map<String, String> bucket = HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().RECENT.get(type);
			if (bucket == null)
			{
				bucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			bucket.put(key, info);

			HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().RECENT.put(type, bucket);

			Map<String, String> warnbucket = HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().LONGTIME.get(type);
			if (warnbucket == null)
			{
				warnbucket = StormUtils.LRUMap(UniqConfig.INSTANCE().hbSubErrors());
			}

			warnbucket.put(key, info);
			HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().LONGTIME.put(type, warnbucket);

		}
	}

	static Object Lock = new Object();

	/**
	 * Reading the cache and formatting happen under Lock. Only the finished string is returned
	 * outside it.
	 */
	public static String GetReportQuick()
	{
		StringBuffer sb = new StringBuffer();

		HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();

		synchronized (Lock)
		{
			HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().RECENT
					.forEach(new HeartBeatRunTimeSqlWarnExceptions$1(all));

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
	 * Lists warnings LONGTIME still holds that RECENT has dropped. A type with nothing left is
	 * omitted.
	 */
	public static String GetReport()
	{
		synchronized (Lock)
		{
			StringBuffer sb = new StringBuffer();
			HashMap<String, Map<String, String>> all = new HashMap<String, Map<String, String>>();

			HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().LONGTIME
					.forEach(new HeartBeatRunTimeSqlWarnExceptions$2(all));

			// drop the entries that are still in the recent cache
			HeartBeatRunTimeSqlWarnExceptions$Lazy.LAZY().RECENT
					.forEach(new HeartBeatRunTimeSqlWarnExceptions$3(all));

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
}
