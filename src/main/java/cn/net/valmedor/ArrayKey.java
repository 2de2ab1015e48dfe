package cn.net.valmedor;

import java.util.Arrays;

/**
 * Hash key over the group values of a merged row, equal by value.
 */
public final class ArrayKey {
	final Object[] values;

	public ArrayKey(Object[] values) {
		this.values = values;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArrayKey && Arrays.equals(values, ((ArrayKey) obj).values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
