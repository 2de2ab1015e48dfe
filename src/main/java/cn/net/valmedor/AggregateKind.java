/*
 * Names the statistic statValue reads; countall yields the group's row count.
 */
package cn.net.valmedor;

public enum AggregateKind {
	count, sum, avg, countall, max, min;
}
