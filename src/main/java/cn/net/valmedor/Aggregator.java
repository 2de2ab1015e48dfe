package cn.net.valmedor;

import java.util.Arrays;

/**
 * One result row of a group-by: the group values (strings on the shard path), the row count, and
 * the [sum, min, max, count] slots of each value column. toArray/Aggregator(Object[]) is the form
 * carried in the "list" of result maps.
 */
public class Aggregator {
	private Object[] groupValues;
	private Number[] values;
	private long count = 0;

	public Aggregator() {
	}

	public Aggregator(Object[] groupValues, Number[] values, long count) {
		this.groupValues = groupValues;
		this.values = values;
		this.count = count;
	}

	public Aggregator(Object[] array) {
		this((Object[]) array[0], (Number[]) array[1], ((Number) array[2]).longValue());
	}

	public Object[] toArray() {
		return new Object[] { groupValues, values, count };
	}

	/**
	 * Fills this row with one group, replacing what it held; the export path reuses one instance
	 * per written row.
	 */
	public void add(Object[] groupValues, Number[] values, long count) {
		this.groupValues = groupValues;
		this.values = values;
		this.count = count;
	}

	/**
	 * Adds another partial row of the same group: counts and sums add, min and max keep the
	 * extreme.
	 */
	public void merge(Aggregator other) {
		if (this.groupValues == null) {
			this.groupValues = other.groupValues;
		}
		this.count += other.count;
		if (other.values == null) {
			return;
		}
		if (this.values == null) {
			this.values = Arrays.copyOf(other.values, other.values.length);
			return;
		}
		for (int i = 0; i + 3 < this.values.length && i + 3 < other.values.length; i += 4) {
			this.values[i] = NumberOps.add(this.values[i], other.values[i]);
			this.values[i + 1] = NumberOps.min(this.values[i + 1], other.values[i + 1]);
			this.values[i + 2] = NumberOps.max(this.values[i + 2], other.values[i + 2]);
			this.values[i + 3] = NumberOps.add(this.values[i + 3], other.values[i + 3]);
		}
	}

	public Object[] getGroupValues() {
		return groupValues;
	}

	public Object[] getKeyValues() {
		return groupValues;
	}

	public Number[] getValues() {
		return values;
	}

	public Object getGroupValue(int index) {
		return value(index, (Object) null);
	}

	public Object value(int index, Object def) {
		if (groupValues == null || index < 0 || index >= groupValues.length || groupValues[index] == null) {
			return def;
		}
		return groupValues[index];
	}

	public long countAll() {
		return count;
	}

	public long getTotalCount() {
		return count;
	}

	private Number stat(AggregateKind kind, int index, Number def) {
		Number v = AggregateUtils.statValue(kind, index, count, values);
		return v == null ? def : v;
	}

	public Number count(int index, Number def) {
		return stat(AggregateKind.count, index, def);
	}

	public Number sum(int index, Number def) {
		return stat(AggregateKind.sum, index, def);
	}

	public Number max(int index, Number def) {
		return stat(AggregateKind.max, index, def);
	}

	public Number min(int index, Number def) {
		return stat(AggregateKind.min, index, def);
	}

	public Number avg(int index, Number def) {
		return stat(AggregateKind.avg, index, def);
	}

	public Number getCount(int index, Number def) {
		return count(index, def);
	}

	public Number getSum(int index, Number def) {
		return sum(index, def);
	}

	public Number getMax(int index, Number def) {
		return max(index, def);
	}

	public Number getMin(int index, Number def) {
		return min(index, def);
	}

	public Number getAvg(int index, Number def) {
		return avg(index, def);
	}

	public Number stat(GroupbySortItem item) {
		return AggregateUtils.statValue(item.aggregate, item.index, count, values);
	}

	@Override
	public String toString() {
		return "Aggregator [group=" + Arrays.toString(groupValues) + ", count=" + count + ", values="
				+ Arrays.toString(values) + "]";
	}
}
