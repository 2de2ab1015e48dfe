/*
 * List inspector whose elements, read one at a time, come back as Float through
 * IntInspector.getFloat. Strings or other Numbers in the list therefore read as floats, and nulls
 * stay null.
 */
package cn.net.zalsaza.ydb.handle.map;

public class YdbArrayFloatObjectInspector
		extends
			org.apache.hadoop.hive.serde2.objectinspector.StandardListObjectInspector {
	public static final Ya100FloatObjectInspector IntInspector = new Ya100FloatObjectInspector();

	public YdbArrayFloatObjectInspector() {
		super(IntInspector);
	}

	@Override
	public Object getListElement(Object data, int index) {
		Object o = super.getListElement(data, index);
		if (o == null)
			return null;
		return IntInspector.getFloat(o);
	}
}
