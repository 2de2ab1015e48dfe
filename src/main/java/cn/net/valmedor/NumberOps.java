/*
 * Each of add, addTimes, min and max returns the other operand when one is null. A running
 * statistic can therefore start at null and fold in values with no seed.
 */
package cn.net.valmedor;

/**
 * Null-tolerant arithmetic on the statistic entries: a null operand counts as absent. Integral
 * operands stay Long, anything else becomes Double.
 */
public final class NumberOps {
	private static boolean integral(Number n) {
		// Float, Double and any other Number type count as non-integral.
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	public static Number add(Number a, Number b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		// For example, add(2L, 3) gives 5L, while add(2L, 1.5) gives 3.5.
		if (integral(a) && integral(b)) {
			return a.longValue() + b.longValue();
		}
		return a.doubleValue() + b.doubleValue();
	}

	public static Number addTimes(Number a, Number value, long times) {
		if (value == null) {
			return a;
		}
		// value 4 with times 3 adds 12L to a; value 1.5 with times 2 adds 3.0.
		Number product = integral(value) ? (Number) (value.longValue() * times) : (Number) (value.doubleValue() * times);
		return add(a, product);
	}

	public static Number min(Number a, Number b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		// Both operands are compared as doubles, and on a tie the first operand is kept.
		return b.doubleValue() < a.doubleValue() ? b : a;
	}

	public static Number max(Number a, Number b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return b.doubleValue() > a.doubleValue() ? b : a;
	}
}
