package cn.net.valmedor;

/**
 * Running statistics of one group: the row count and, per value column, the four StatsMerger
 * entries [sum, min, max, count].
 */
public final class GroupBucket {
	public long count = 0;
	public Number[] values;

	public GroupBucket(int fieldCount) {
		this.values = new Number[fieldCount << 2];
	}

	@Override
	public String toString() {
		return "GroupBucket [count=" + count + ", values=" + java.util.Arrays.toString(values) + "]";
	}
}
