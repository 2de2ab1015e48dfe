/*
 * List inspector whose elements, read one at a time, come back as Long through
 * longInspector.getLong, so numeric text reads as longs and nulls stay null.
 */
package cn.net.zalsaza.ydb.handle.map;

public class YdbArrayLongObjectInspector
		extends
			org.apache.hadoop.hive.serde2.objectinspector.StandardListObjectInspector {
	public static final Ya100LongObjectInspector longInspector = new Ya100LongObjectInspector();

	public YdbArrayLongObjectInspector() {
		super(longInspector);
	}

	@Override
	public Object getListElement(Object data, int index) {
		Object o = super.getListElement(data, index);
		if (o == null)
			return null;
		return longInspector.getLong(o);
	}
}
