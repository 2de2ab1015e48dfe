package cn.net.valmedor;

/**
 * Accessor of a field without usable doc values (or a virtual empty field): every document reads
 * the missing value, so all documents fall into one group and add nothing to statistics.
 */
public final class UnsupportedValues extends SingleValueAccessor {
	@Override
	public boolean isMultiValued() {
		return false;
	}

	@Override
	public Number getValue(int docID) {
		return DocValues2.MISSING_VALUE;
	}

	@Override
	public Number getValue() {
		return DocValues2.INT_SAMPLE;
	}

	@Override
	public Number parseValue(String value) {
		return DocValues2.MISSING_VALUE;
	}

	@Override
	public String formatValue(Number value) {
		return DocValues2.MISSING_VALUE_STR;
	}

	@Override
	public String formatValue(Number value, String _default) {
		return _default;
	}

	@Override
	public Object toKey(Number value) {
		return null;
	}

	@Override
	public Object getKey(int docID) {
		return null;
	}
}
