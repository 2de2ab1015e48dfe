package cn.net.valmedor;

/**
 * One parsed sort field: its kind, the aggregate for stat sorts, and the column index (group-by
 * column, or value column for stat sorts).
 */
public class GroupbySortItem {
	public SortKind kind = SortKind.count;
	public AggregateKind aggregate = null;
	public int index = -1;

	@Override
	public String toString() {
		return "GroupbySortItem [kind=" + kind + ", aggregate=" + aggregate + ", index=" + index + "]";
	}
}
