package cn.net.valmedor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local export read in the same process: the segment tasks put rows in, the reader takes them
 * out with next() until it returns null. Each index task calls finish() when it is done; the
 * rows end when all the indexes registered with addIndexes have finished.
 */
public class RequestContext extends ExportWriter {
	private static final Object[] END = new Object[0];
	private final LinkedBlockingQueue<Object[]> rows = new LinkedBlockingQueue<Object[]>();
	private final AtomicInteger pending = new AtomicInteger(0);

	public void addIndexes(int count) {
		if (pending.addAndGet(count) <= 0) {
			rows.add(END);
		}
	}

	@Override
	public void writeRow(Object[] values, String joinChar, String nullStr) {
		Object[] row = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			row[i] = v == null || DocValues2.isNullOrMissing(String.valueOf(v)) ? nullStr : v;
		}
		try {
			rows.put(row);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void finish() {
		if (pending.decrementAndGet() <= 0) {
			rows.add(END);
		}
	}

	/** The next row, waiting for it; null once all indexes have finished. */
	public Object[] next() throws InterruptedException {
		Object[] r = rows.take();
		if (r == END) {
			rows.add(END);
			return null;
		}
		return r;
	}
}
