/*
 * A Hive function that builds the cross product of its value arguments. evaluate keeps a list of
 * partial combinations. Each round takes the next argument, turns it into a list of strings with
 * values, and replaces the list with every existing prefix joined to every value. values turns a
 * scalar into one entry, an array into its elements, and null into no entries. The result
 * therefore holds one string per combination, and its size is the product of the list sizes.
 */
package cn.net.zalsaza.ydb.handle.fun;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

/**
 * YCross(sep, a, b, ...): the cross product of the values as an array of strings, each combination
 * joined with sep; an argument is a value or an array of values (null or empty: the product is
 * empty). YCross('_', array('a','b'), array('1','2')) gives [a_1, a_2, b_1, b_2].
 */
public class YCross extends GenericUDF {
	private transient ObjectInspector[] ois;

	@Override
	public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
		if (args.length < 2 || !(args[0] instanceof PrimitiveObjectInspector)) {
			throw new UDFArgumentException("YCross(sep, values, ...) takes a separator and at least one value");
		}
		for (int i = 1; i < args.length; i++) {
			// Only one level of array is accepted; an array of arrays fails the primitive check.
			ObjectInspector oi = args[i] instanceof ListObjectInspector ? ((ListObjectInspector) args[i]).getListElementObjectInspector() : args[i];
			if (!(oi instanceof PrimitiveObjectInspector)) {
				throw new UDFArgumentException("YCross argument " + i + " is no primitive or array of them: " + args[i].getTypeName());
			}
		}
		ois = args;
		return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
	}

	@Override
	public Object evaluate(DeferredObject[] args) throws HiveException {
		String sep = PrimitiveObjectInspectorUtils.getString(args[0].get(), (PrimitiveObjectInspector) ois[0]);
		List<String> result = new ArrayList<String>();
		// The list starts with one placeholder so the first round runs once per value; at i == 1
		// the placeholder prefix is ignored and the values are used as they are, with no leading
		// separator.
		result.add(null);
		for (int i = 1; i < args.length; i++) {
			List<String> values = values(args[i].get(), ois[i]);
			List<String> next = new ArrayList<String>();
			for (String prefix : result) {
				for (String v : values) {
					// Trace for YCross('_', 'x', array('1','2')): after round 1 the list is [x],
					// and after round 2 it is [x_1, x_2].
					next.add(i == 1 ? v : prefix + sep + v);
				}
			}
			// An empty values list leaves next empty, and every later round stays empty, so a
			// single null or empty argument empties the whole result.
			result = next;
		}
		return result;
	}

	private static List<String> values(Object o, ObjectInspector oi) {
		List<String> values = new ArrayList<String>();
		if (o == null) {
			return values;
		}
		if (oi instanceof ListObjectInspector) {
			ListObjectInspector loi = (ListObjectInspector) oi;
			for (Object e : loi.getList(o)) {
				// A null element stays in the list as null; in a later round string concatenation
				// writes it as the text null.
				values.add(PrimitiveObjectInspectorUtils.getString(e, (PrimitiveObjectInspector) loi.getListElementObjectInspector()));
			}
		} else {
			values.add(PrimitiveObjectInspectorUtils.getString(o, (PrimitiveObjectInspector) oi));
		}
		return values;
	}

	@Override
	public String getDisplayString(String[] children) {
		return "YCross(" + String.join(",", children) + ")";
	}
}
