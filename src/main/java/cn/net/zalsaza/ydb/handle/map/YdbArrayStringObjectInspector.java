/*
 * List inspector over a string element inspector whose getListElement returns each non-null
 * element in its String.valueOf form. For example, Integer 5 becomes "5" and null stays null.
 */
package cn.net.zalsaza.ydb.handle.map;

import cn.net.zalsaza.ydb.handle.Ya100StringInspector;

public class YdbArrayStringObjectInspector
		extends
			org.apache.hadoop.hive.serde2.objectinspector.StandardListObjectInspector {
	public static final Ya100StringInspector StringInspector = new Ya100StringInspector();

	public YdbArrayStringObjectInspector() {
		super(StringInspector);
	}

	@Override
	public Object getListElement(Object data, int index) {
		Object o = super.getListElement(data, index);
		if (o == null)
			return null;
		return String.valueOf(o);
	}
}
