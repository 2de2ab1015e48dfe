package cn.net.valmedor;

import java.util.Arrays;

/**
 * The values of the group-by columns of one group, equal by value. The plain constructor wraps the
 * array (callers refill it per document and probe with it); of/copyOf/keyOf take a copy to store.
 */
public final class GroupKey {
	public final Number[] values;

	public GroupKey(Number[] values) {
		this.values = values;
	}

	public static GroupKey copyOf(Number[] values) {
		return new GroupKey(Arrays.copyOf(values, values.length));
	}

	public static GroupKey of(Number[] values) {
		return copyOf(values);
	}

	public static GroupKey keyOf(Number[] values) {
		return copyOf(values);
	}

	/**
	 * Never negative: GroupByMap picks its tree with hashCode() % 64.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(values) & 0x7fffffff;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GroupKey)) {
			return false;
		}
		return Arrays.equals(values, ((GroupKey) obj).values);
	}

	@Override
	public String toString() {
		return "GroupKey" + Arrays.toString(values);
	}
}
