/*
 * Hive string inspector over values of any Java type. Reads turn a non-null value into its
 * String.valueOf text, either plain or wrapped in Text, and null stays null. Creating or setting
 * from Text or String yields a plain String, and set ignores the object it is given.
 */
package cn.net.zalsaza.ydb.handle;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableStringObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.Text;

/**
 * Inspector for string values that accepts any object: its text is String.valueOf.
 */
public class Ya100StringInspector extends AbstractPrimitiveJavaObjectInspector
		implements
			SettableStringObjectInspector {
	public Ya100StringInspector() {
		super(TypeInfoFactory.stringTypeInfo);
	}

	@Override
	public Text getPrimitiveWritableObject(Object o) {
		return o == null ? null : new Text(String.valueOf(o));
	}

	@Override
	public String getPrimitiveJavaObject(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	@Override
	public Object create(Text value) {
		return value == null ? null : value.toString();
	}

	@Override
	public Object set(Object o, Text value) {
		// Set passes through create, so the old value o is dropped and a fresh String comes back.
		return create(value);
	}

	@Override
	public Object create(String value) {
		return value;
	}

	@Override
	public Object set(Object o, String value) {
		return value;
	}
}
