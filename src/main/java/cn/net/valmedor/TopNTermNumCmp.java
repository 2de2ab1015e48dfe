package cn.net.valmedor;

import java.util.Comparator;

/**
 * Orders documents by their sort numbers, field by field; a negative result means the first one
 * comes first in the answer. Missing values come last.
 */
public class TopNTermNumCmp implements Comparator<TopNTermNum> {
	final boolean[] desc;

	public TopNTermNumCmp(boolean[] desc) {
		this.desc = desc;
	}

	public int compareNums(TopNTermNum a, TopNTermNum b) {
		for (int i = 0; i < desc.length; i++) {
			int c = compareValue(a.values[i], b.values[i], desc[i]);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public int compare(TopNTermNum a, TopNTermNum b) {
		return compareNums(a, b);
	}

	/** Compares two sort values; numbers by value, anything else by its natural order. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compareValue(Object a, Object b, boolean desc) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		int c;
		if (a instanceof Number && b instanceof Number) {
			c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		} else if (a.getClass() == b.getClass() && a instanceof Comparable) {
			c = ((Comparable) a).compareTo(b);
		} else {
			c = String.valueOf(a).compareTo(String.valueOf(b));
		}
		return desc ? -c : c;
	}
}
