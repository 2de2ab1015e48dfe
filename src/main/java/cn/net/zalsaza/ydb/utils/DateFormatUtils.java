package cn.net.zalsaza.ydb.utils;

import java.text.SimpleDateFormat;

/**
 * Date formats and the date text a Lucene date field takes.
 */
public class DateFormatUtils {

	/**
	 * SimpleDateFormat is not thread-safe: each getter hands out the calling thread's own instance.
	 */
	public static class DateFormat {
		private static ThreadLocal<SimpleDateFormat> of(final String pattern) {
			return new ThreadLocal<SimpleDateFormat>() {
				@Override
				protected SimpleDateFormat initialValue() {
					return new SimpleDateFormat(pattern);
				}
			};
		}

		private static final ThreadLocal<SimpleDateFormat> yyyyMMdd = of("yyyyMMdd");
		private static final ThreadLocal<SimpleDateFormat> yyyyMMddHH = of("yyyyMMddHH");
		private static final ThreadLocal<SimpleDateFormat> yyyyMMddHHmmss = of("yyyyMMddHHmmss");
		private static final ThreadLocal<SimpleDateFormat> yyyy_MM_dd_HH_mm_ss = of("yyyy-MM-dd HH:mm:ss");

		public static SimpleDateFormat get_yyyyMMdd() {
			return yyyyMMdd.get();
		}

		public static SimpleDateFormat get_yyyyMMddHH() {
			return yyyyMMddHH.get();
		}

		public static SimpleDateFormat get_yyyyMMddHHmmss() {
			return yyyyMMddHHmmss.get();
		}

		public static SimpleDateFormat get_yyyy_MM_dd_HH_mm_ss() {
			return yyyy_MM_dd_HH_mm_ss.get();
		}
	}

	/**
	 * Turns "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-ddTHH:mm:ss" into the
	 * "yyyy-MM-ddTHH:mm:ssZ" text a date field parses: "2017-03-01 08:00:00" gives
	 * "2017-03-01T08:00:00Z", "2017-03-01" gives "2017-03-01T00:00:00Z". Other text is returned
	 * trimmed, unchanged.
	 */
	public static String ensureTdate(String date) {
		String d = date.trim();
		if (d.matches("\\d{4}-\\d{2}-\\d{2}")) {
			return d + "T00:00:00Z";
		}
		if (d.matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?Z?")) {
			d = d.replace(' ', 'T');
			return d.endsWith("Z") ? d : d + "Z";
		}
		return d;
	}
}
