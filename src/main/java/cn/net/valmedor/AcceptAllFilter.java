/*
 * Group key filter that accepts every key unconditionally.
 */
package cn.net.valmedor;

public final class AcceptAllFilter implements GroupKeyFilter {
	@Override
	public final boolean accept(GroupKey key) {
		return true;
	}
}
