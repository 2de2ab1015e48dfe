/*
 * Hive inspector for float values that accepts any Number, or anything whose string form parses as
 * a float. get unboxes the result of getFloat, the writable view wraps it in FloatWritable with
 * null giving null, and create and set return a new Float.
 */
package cn.net.zalsaza.ydb.handle.map;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableFloatObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.FloatWritable;

public class Ya100FloatObjectInspector extends AbstractPrimitiveJavaObjectInspector
		implements
			SettableFloatObjectInspector {
	public Ya100FloatObjectInspector() {
		super(TypeInfoFactory.floatTypeInfo);
	}

	@Override
	public Object getPrimitiveWritableObject(Object o) {
		return o == null ? null : new FloatWritable(get(o));
	}

	@Override
	public float get(Object o) {
		return getFloat(o);
	}

	public final Float getFloat(Object o) {
		if (o instanceof Number)
			return ((Number) o).floatValue();
		// A Double 0.1 reaches the Number branch above and is narrowed to the nearest float, while
		// here "1.5" parses to 1.5f. Null becomes "null" and throws NumberFormatException.
		return Float.valueOf(String.valueOf(o));
	}

	@Override
	public Object create(float v) {
		return Float.valueOf(v);
	}

	@Override
	public Object set(Object o, float v) {
		return Float.valueOf(v);
	}
}
