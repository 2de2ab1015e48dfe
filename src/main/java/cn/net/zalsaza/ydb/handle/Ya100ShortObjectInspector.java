package cn.net.zalsaza.ydb.handle;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableShortObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.io.ShortWritable;

/**
 * Inspector for short values that accepts any Number, or text holding a number (the index keeps
 * short columns as text).
 */
public class Ya100ShortObjectInspector extends AbstractPrimitiveJavaObjectInspector
		implements
			SettableShortObjectInspector {
	public Ya100ShortObjectInspector() {
		super(TypeInfoFactory.shortTypeInfo);
	}

	@Override
	public Object getPrimitiveWritableObject(Object o) {
		return o == null ? null : new ShortWritable(get(o));
	}

	@Override
	public Object getPrimitiveJavaObject(Object o) {
		return o == null ? null : getShort(o);
	}

	@Override
	public short get(Object o) {
		return getShort(o);
	}

	/**
	 * A Number is narrowed with shortValue. Anything else goes through String.valueOf, so text that
	 * is no short throws NumberFormatException.
	 */
	public final Short getShort(Object o) {
		if (o instanceof Number)
			return ((Number) o).shortValue();
		return Short.valueOf(String.valueOf(o).trim());
	}

	@Override
	public Object create(short v) {
		return Short.valueOf(v);
	}

	@Override
	public Object set(Object o, short v) {
		return Short.valueOf(v);
	}
}
