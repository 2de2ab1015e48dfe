/*
 * Serves each document's id as an int column value, so no index data is read. The accessor's
 * value, key and parsing all work on that plain int, with only the missing value set apart.
 */
package cn.net.valmedor;

/**
 * The virtual column y_index_s: a document's number inside its segment.
 */
public class IndexDocValues extends DocValues2 {
	@Override
	public boolean isMultiValued() {
		return false;
	}

	@Override
	public ValueType getValueType() {
		return ValueType.INT;
	}

	@Override
	public ValueAccessor getAccessor() {
		return new SingleValueAccessor() {
			@Override
			public boolean isMultiValued() {
				return false;
			}

			@Override
			public Number getValue(int docID) {
				return docID;
			}

			@Override
			public Number getValue() {
				return DocValues2.INT_SAMPLE;
			}

			@Override
			public Number parseValue(String value) {
				// Text that DocValues2 counts as null or missing parses to MISSING_VALUE. Any
				// other text must be an int once trimmed, or Integer.parseInt throws
				// NumberFormatException.
				return isNullOrMissing(value) ? MISSING_VALUE : Integer.parseInt(value.trim());
			}

			@Override
			public String formatValue(Number value) {
				return formatValue(value, MISSING_VALUE_STR);
			}

			@Override
			public String formatValue(Number value, String _default) {
				return isMissingValue(value) ? _default : String.valueOf(value.intValue());
			}

			@Override
			public Object toKey(Number value) {
				// Keys are boxed Integers, and the missing value maps to a null key.
				return isMissingValue(value) ? null : value.intValue();
			}

			@Override
			public Object getKey(int docID) {
				return docID;
			}
		};
	}
}
