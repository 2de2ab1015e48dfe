/*
 * A concat_ws-like Hive function. initialize requires a primitive separator and values that are
 * primitives or one-level arrays of primitives, and keeps the original inspectors. evaluate reads
 * the separator, walks the values in argument order, flattens arrays into their elements, and
 * appends each non-null string. One first flag runs across all arguments, so a separator goes only
 * between pieces that were actually written.
 */
package cn.net.zalsaza.ydb.handle.fun;

import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Text;

/**
 * YConcat_ws(sep, a, b, ...): the values joined with sep, like concat_ws, but for values of any
 * primitive type and arrays of them (their elements joined in turn); nulls are skipped. A null
 * separator gives null.
 */
public class YConcat_ws extends GenericUDF {
	private transient ObjectInspector[] ois;

	@Override
	public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
		if (args.length < 2 || !(args[0] instanceof PrimitiveObjectInspector)) {
			throw new UDFArgumentException("YConcat_ws(sep, value, ...) takes a separator and at least one value");
		}
		for (int i = 1; i < args.length; i++) {
			ObjectInspector oi = args[i];
			// Arrays are unwrapped one level only, so an array of arrays fails the primitive check
			// below.
			if (oi instanceof ListObjectInspector) {
				oi = ((ListObjectInspector) oi).getListElementObjectInspector();
			}
			if (!(oi instanceof PrimitiveObjectInspector)) {
				throw new UDFArgumentException("YConcat_ws argument " + i + " is no primitive or array of them: " + args[i].getTypeName());
			}
		}
		// The inspectors are kept as given, not replaced by their element inspectors, so evaluate
		// can tell an array argument from a scalar one by its inspector type.
		ois = args;
		return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] args) throws HiveException {
		// getString turns any primitive separator into text; a numeric separator 1 joins with "1".
		String sep = PrimitiveObjectInspectorUtils.getString(args[0].get(), (PrimitiveObjectInspector) ois[0]);
		if (sep == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Because skipped nulls never touch the flag, YConcat_ws('-', 'a', null, array('b', null,
		// 'c')) gives "a-b-c" with no doubled separators.
		boolean first = true;
		for (int i = 1; i < args.length; i++) {
			Object o = args[i].get();
			if (o == null) {
				continue;
			}
			if (ois[i] instanceof ListObjectInspector) {
				ListObjectInspector loi = (ListObjectInspector) ois[i];
				List<?> list = loi.getList(o);
				for (Object e : list) {
					String s = PrimitiveObjectInspectorUtils.getString(e, (PrimitiveObjectInspector) loi.getListElementObjectInspector());
					if (s != null) {
						sb.append(first ? "" : sep).append(s);
						first = false;
					}
				}
			} else {
				String s = PrimitiveObjectInspectorUtils.getString(o, (PrimitiveObjectInspector) ois[i]);
				if (s != null) {
					sb.append(first ? "" : sep).append(s);
					first = false;
				}
			}
		}
		// When every value is null or every array is empty, the result is empty text, not null.
		return new Text(sb.toString());
	}

	@Override
	public String getDisplayString(String[] children) {
		return "YConcat_ws(" + String.join(",", children) + ")";
	}
}
