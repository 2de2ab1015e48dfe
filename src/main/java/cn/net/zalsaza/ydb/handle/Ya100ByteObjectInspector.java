package cn.net.zalsaza.ydb.handle;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableByteObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.io.ByteWritable;

/**
 * Inspector for byte values that accepts any Number, or text holding a number (the index keeps
 * byte columns as text).
 */
public class Ya100ByteObjectInspector extends AbstractPrimitiveJavaObjectInspector
		implements
			SettableByteObjectInspector {
	public Ya100ByteObjectInspector() {
		super(TypeInfoFactory.byteTypeInfo);
	}

	@Override
	public Object getPrimitiveWritableObject(Object o) {
		return o == null ? null : new ByteWritable(get(o));
	}

	@Override
	public Object getPrimitiveJavaObject(Object o) {
		return o == null ? null : getByte(o);
	}

	@Override
	public byte get(Object o) {
		return getByte(o);
	}

	/**
	 * A Number is narrowed with byteValue. Anything else goes through String.valueOf, so text that
	 * is no byte throws NumberFormatException.
	 */
	public final Byte getByte(Object o) {
		if (o instanceof Number)
			return ((Number) o).byteValue();
		return Byte.valueOf(String.valueOf(o).trim());
	}

	@Override
	public Object create(byte v) {
		return Byte.valueOf(v);
	}

	@Override
	public Object set(Object o, byte v) {
		return Byte.valueOf(v);
	}
}
