package cn.net.valmedor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.Path;

/**
 * Where exported rows go. One writer is shared by all segment tasks of an export, so writing is
 * synchronized and rowCount() counts the rows of the whole export.
 */
public abstract class ExportWriter {
	private final AtomicLong rowCount = new AtomicLong(0);

	public AtomicLong rowCount() {
		return rowCount;
	}

	/** Rows written from here on go to this file; writers without files ignore it. */
	public void setOutputPath(Path path) throws IOException {
	}

	/** Writes one row; null and missing values are written as nullStr, columns joined with joinChar. */
	public abstract void writeRow(Object[] values, String joinChar, String nullStr);

	public void flush() {
	}

	public void close() {
	}

	public static String formatRow(Object[] values, String joinChar, String nullStr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(joinChar);
			}
			Object v = values[i];
			sb.append(v == null || DocValues2.isNullOrMissing(String.valueOf(v)) ? nullStr : String.valueOf(v));
		}
		return sb.toString();
	}
}
