package cn.net.valmedor;

/**
 * One slot of the ordinal-to-text cache: the ordinal and its text (null when the lookup failed).
 */
public final class OrdValueEntry {
	public final String value;
	public final double ord;

	public OrdValueEntry(String value, double ord) {
		this.value = value;
		this.ord = ord;
	}
}
