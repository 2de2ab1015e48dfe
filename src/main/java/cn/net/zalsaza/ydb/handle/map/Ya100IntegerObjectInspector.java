/*
 * Hive inspector for int values that accepts any Number, or text holding a plain integer. get
 * returns getInt, the writable view wraps it in IntWritable with null giving null, and create and
 * set return a new Integer.
 */
package cn.net.zalsaza.ydb.handle.map;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableIntObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.IntWritable;

public class Ya100IntegerObjectInspector
		extends
			AbstractPrimitiveJavaObjectInspector implements SettableIntObjectInspector {
	public Ya100IntegerObjectInspector() {
		super(TypeInfoFactory.intTypeInfo);
	}

	@Override
	public Object getPrimitiveWritableObject(Object o) {
		return o == null ? null : new IntWritable(get(o));
	}

	@Override
	public int get(Object o) {
		return getInt(o);
	}

	public final int getInt(Object o) {
		// intValue truncates, so a Long 5000000000 gives 705032704 and a Double 3.9 gives 3.
		if (o instanceof Number)
			return ((Number) o).intValue();
		// Text must be a plain integer: "12" gives 12, while "1.5" or null throws
		// NumberFormatException.
		return Integer.valueOf(String.valueOf(o));
	}

	@Override
	public Object create(int v) {
		return Integer.valueOf(v);
	}

	@Override
	public Object set(Object o, int v) {
		return Integer.valueOf(v);
	}
}
