/*
 * Hive inspector for long values that accepts any Number, or text holding a plain integer. get
 * returns getLong, the writable view wraps it in LongWritable with null giving null, and create
 * and set return a new Long.
 */
package cn.net.zalsaza.ydb.handle.map;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveJavaObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.SettableLongObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.LongWritable;

public class Ya100LongObjectInspector extends AbstractPrimitiveJavaObjectInspector
		implements
			SettableLongObjectInspector {
	public Ya100LongObjectInspector() {
		super(TypeInfoFactory.longTypeInfo);
	}

	@Override
	public Object getPrimitiveWritableObject(Object o) {
		return o == null ? null : new LongWritable(get(o));
	}

	@Override
	public long get(Object o) {
		return getLong(o);
	}

	public final long getLong(Object o) {
		// longValue truncates, so a Double 3.9 gives 3.
		if (o instanceof Number)
			return ((Number) o).longValue();
		// Unlike the Number path, "3.9" throws NumberFormatException here, as does null.
		return Long.valueOf(String.valueOf(o));
	}

	@Override
	public Object create(long v) {
		return Long.valueOf(v);
	}

	@Override
	public Object set(Object o, long v) {
		return Long.valueOf(v);
	}
}
