/*
 * Forward-only cursor over doc ids, with low and high cost estimates.
 */
package cn.net.valmedor;

public interface PostingsCursor {
	public long getCostLow();

	public long getCostHigh();

	public int nextDoc();
}
