package cn.net.valmedor;

/**
 * What a SortParser reads to build the sort values of one group: its key values, its row count
 * and its statistic entries.
 */
public final class KeyContext {
	public final Number[] keyValues;
	public final long count;
	public final Number[] values;

	public KeyContext(Number[] keyValues, long count, Number[] values) {
		this.keyValues = keyValues;
		this.count = count;
		this.values = values;
	}
}
