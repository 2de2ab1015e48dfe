/*
 * Reads a field's numeric values per doc id, parses and formats them as text, and maps them to key
 * objects.
 */
package cn.net.valmedor;

public interface ValueAccessor {
	public boolean isMultiValued();

	public Number getValue();

	public Number[] getValues(int docID);

	public Number getValue(int docID);

	public Number parseValue(String value) throws java.io.IOException;

	public String formatValue(Number value);

	public String formatValue(Number value, String format);

	public Object toKey(Number value);

	public Object getKey(int docID);
}
