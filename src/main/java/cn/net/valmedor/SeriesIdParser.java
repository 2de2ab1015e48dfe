package cn.net.valmedor;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives each broadcast block its series id: the MD5 of the block's select and rows, so the same
 * select with the same rows gives the same id.
 */
public class SeriesIdParser {
	private static final AtomicLong BUILT = new AtomicLong(0);
	private static final AtomicLong ROWS = new AtomicLong(0);

	public static SeriesData buildSeries(String sql, ArrayList<Object[]> rows) {
		SeriesData data = new SeriesData(seriesId(sql, rows), sql, rows);
		BUILT.incrementAndGet();
		ROWS.addAndGet(rows.size());
		return data;
	}

	/** One line for the monitor: series built and their rows. */
	public static String describe() {
		return "seri:" + BUILT.get() + "/" + ROWS.get();
	}

	static String seriesId(String sql, ArrayList<Object[]> rows) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(String.valueOf(sql).getBytes("utf-8"));
			for (Object[] row : rows) {
				md.update(Arrays.deepToString(row).getBytes("utf-8"));
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
