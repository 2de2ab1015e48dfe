package cn.net.valmedor;

/**
 * In-segment order of groups: one sort value per item, read from the group's key values (ordinals
 * for string columns), row count or statistic slots, compared as doubles; descending items reverse.
 */
public class CrossSorter implements SortParser {
	final GroupbySortItem[] items;
	final boolean[] descs;

	public CrossSorter(GroupbySortItem[] items, boolean[] descs) {
		this.items = items;
		this.descs = descs;
	}

	static boolean isDesc(boolean[] descs, int i) {
		return descs != null && i < descs.length && descs[i];
	}

	@Override
	public Number[] toSortValues(KeyContext context) {
		Number[] rtn = new Number[items.length];
		for (int i = 0; i < items.length; i++) {
			GroupbySortItem item = items[i];
			switch (item.kind) {
			case colbynum:
			case colbystr:
				rtn[i] = context.keyValues[item.index];
				break;
			case stat:
				rtn[i] = AggregateUtils.statValue(item.aggregate, item.index, context.count, context.values);
				break;
			default:
				rtn[i] = context.count;
			}
		}
		return rtn;
	}

	@Override
	public int compare(Number[] left, Number[] right) {
		for (int i = 0; i < items.length; i++) {
			int c = compareNumber(left[i], right[i]);
			if (c != 0) {
				return isDesc(descs, i) ? -c : c;
			}
		}
		return 0;
	}

	/**
	 * A null (no value) sorts below every number.
	 */
	static int compareNumber(Number a, Number b) {
		double da = a == null ? Double.NEGATIVE_INFINITY : a.doubleValue();
		double db = b == null ? Double.NEGATIVE_INFINITY : b.doubleValue();
		return Double.compare(da, db);
	}
}
