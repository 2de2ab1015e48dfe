package cn.net.valmedor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Matched-document counter of a result, with the per-segment/shard debug lines gathered on the
 * way. toObjects/TopNRecordCount(Object[]) is the form carried in result maps as [count, lines].
 */
public class TopNRecordCount {
	private long count = 0;
	private ArrayList<String> debugMsgs = new ArrayList<String>();

	public TopNRecordCount() {
	}

	@SuppressWarnings("unchecked")
	public TopNRecordCount(Object[] values) {
		this.count = ((Number) values[0]).longValue();
		if (values.length > 1 && values[1] != null) {
			this.debugMsgs.addAll((Collection<String>) values[1]);
		}
	}

	public void addCount(long n) {
		this.count += n;
	}

	public void addDebugMsg(String msg) {
		this.debugMsgs.add(msg);
	}

	public void merge(TopNRecordCount other) {
		this.count += other.count;
		this.debugMsgs.addAll(other.debugMsgs);
	}

	public long getCount() {
		return count;
	}

	public long getDocCount() {
		return count;
	}

	public ArrayList<String> getShardDebug() {
		return debugMsgs;
	}

	public Object[] toObjects() {
		return new Object[] { count, new ArrayList<String>(debugMsgs) };
	}

	@Override
	public String toString() {
		return "TopNRecordCount [count=" + count + "]";
	}
}
