package cn.net.valmedor;

import java.util.Comparator;

/**
 * Order of result rows, best first, with the same items as CrossSorter: group-by columns are
 * read from the row's group strings (numerically for numeric columns), other items from its
 * count or statistics.
 */
public class MergeSorter implements Comparator<Aggregator> {
	final GroupbySortItem[] items;
	final boolean[] descs;

	public MergeSorter(GroupbySortItem[] items, boolean[] descs) {
		this.items = items;
		this.descs = descs;
	}

	public int compareEntries(Aggregator left, Aggregator right) {
		for (int i = 0; i < items.length; i++) {
			int c = compareItem(items[i], left, right);
			if (c != 0) {
				return CrossSorter.isDesc(descs, i) ? -c : c;
			}
		}
		return 0;
	}

	@Override
	public int compare(Aggregator left, Aggregator right) {
		return compareEntries(left, right);
	}

	private static int compareItem(GroupbySortItem item, Aggregator left, Aggregator right) {
		switch (item.kind) {
		case colbystr: {
			String l = String.valueOf(left.getGroupValue(item.index));
			String r = String.valueOf(right.getGroupValue(item.index));
			return l.compareTo(r);
		}
		case colbynum:
			return CrossSorter.compareNumber(toNumber(left.getGroupValue(item.index)), toNumber(right.getGroupValue(item.index)));
		case stat:
			return CrossSorter.compareNumber(left.stat(item), right.stat(item));
		default:
			return Long.compare(left.countAll(), right.countAll());
		}
	}

	private static Number toNumber(Object o) {
		if (o instanceof Number) {
			return (Number) o;
		}
		if (o == null || DocValues2.isNullOrMissing(String.valueOf(o))) {
			return null;
		}
		try {
			return Double.parseDouble(String.valueOf(o));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
