/*
 * List inspector whose elements, read one at a time, come back as Double through
 * IntInspector.getDouble. Strings or other Numbers in the list therefore read as doubles, and
 * nulls stay null.
 */
package cn.net.zalsaza.ydb.handle.map;

public class YdbArrayDoubleObjectInspector
		extends
			org.apache.hadoop.hive.serde2.objectinspector.StandardListObjectInspector {
	public static final Ya100DoubleObjectInspector IntInspector = new Ya100DoubleObjectInspector();

	public YdbArrayDoubleObjectInspector() {
		super(IntInspector);
	}

	@Override
	public Object getListElement(Object data, int index) {
		Object o = super.getListElement(data, index);
		if (o == null)
			return null;
		return IntInspector.getDouble(o);
	}
}
