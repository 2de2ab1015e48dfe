package cn.net.valmedor;

/**
 * What a sort item orders by: the group row count, a statistic of a value column, or a group-by
 * column read as a number or as a string.
 */
public enum SortKind {
	count, stat, colbynum, colbystr;
}
