/*
 * List inspector that converts elements to Integer through IntInspector.getInt, both one at a time
 * in getListElement and all at once in getList. Strings or Longs in the underlying list therefore
 * read as ints.
 */
package cn.net.zalsaza.ydb.handle.map;

public class YdbArrayIntegerObjectInspector
		extends
			org.apache.hadoop.hive.serde2.objectinspector.StandardListObjectInspector {
	public static final Ya100IntegerObjectInspector IntInspector = new Ya100IntegerObjectInspector();

	public YdbArrayIntegerObjectInspector() {
		super(IntInspector);
	}

	@Override
	public Object getListElement(Object data, int index) {
		Object o = super.getListElement(data, index);
		if (o == null)
			return null;
		return IntInspector.getInt(o);
	}

	/**
	 * Returns a fixed-size copy with every element converted. As in getListElement, null
	 * elements stay null.
	 */
	@Override
	public java.util.List<?> getList(Object data) {
		java.util.List<?> list = super.getList(data);
		if (list == null)
			return null;
		Object[] array = new Object[getListLength(list)];
		for (int i = 0; i < array.length; i++) {
			// For example, ["1", 2L, null] becomes [1, 2, null]. list.get(i) is read twice for
			// each slot.
			array[i] = list.get(i) == null ? null : IntInspector.getInt(list.get(i));
		}
		return java.util.Arrays.asList(array);
	}
}
