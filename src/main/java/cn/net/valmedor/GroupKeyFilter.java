/*
 * Decides whether a group key takes part in aggregation.
 */
package cn.net.valmedor;

public interface GroupKeyFilter{
	boolean accept(GroupKey key);
}
