package cn.net.valmedor;

/**
 * Orders groups inside a segment by their sort values, best first; GroupByMap keeps the head of
 * this order when it trims.
 */
public interface SortParser {
	Number[] toSortValues(KeyContext context);

	int compare(Number[] left, Number[] right);
}
