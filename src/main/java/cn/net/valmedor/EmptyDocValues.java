package cn.net.valmedor;

/**
 * Reader for a name with no column behind it (null, "*", higoempty_ fields, fields missing from
 * the schema): one missing value for every document.
 */
public class EmptyDocValues extends DocValues2 {
	@Override
	public boolean isMultiValued() {
		return false;
	}

	@Override
	public ValueAccessor getAccessor() {
		return new UnsupportedValues();
	}

	@Override
	public ValueType getValueType() {
		return ValueType.UNSUPPORT;
	}
}
