/*
 * Receives one row of field values at a time from MultiFieldReader.forEachRow.
 */
package cn.net.valmedor;

public interface RowConsumer {
	public void consume(Number[] value);
}
