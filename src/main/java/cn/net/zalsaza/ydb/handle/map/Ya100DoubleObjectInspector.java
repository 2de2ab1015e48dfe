/*
 * Hive inspector for double values that accepts any Number, or anything whose string form parses
 * as a double. get unboxes the result of getDouble, the writable view wraps it in DoubleWritable
 * with null giving null, and create and set return a new Double.
 */
package cn.net.zalsaza.ydb.handle.map;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableDoubleObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.DoubleWritable;

public class Ya100DoubleObjectInspector extends AbstractPrimitiveJavaObjectInspector
		implements
			SettableDoubleObjectInspector {
	public Ya100DoubleObjectInspector() {
		super(TypeInfoFactory.doubleTypeInfo);
	}

	@Override
	public Object getPrimitiveWritableObject(Object o) {
		return o == null ? null : new DoubleWritable(get(o));
	}

	@Override
	public double get(Object o) {
		return getDouble(o);
	}

	public final Double getDouble(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		// Non-numbers go through their string form, so "2.5" gives 2.5. Null becomes "null" and
		// throws NumberFormatException.
		return Double.valueOf(String.valueOf(o));
	}

	@Override
	public Object create(double v) {
		return Double.valueOf(v);
	}

	@Override
	public Object set(Object o, double v) {
		return Double.valueOf(v);
	}
}
