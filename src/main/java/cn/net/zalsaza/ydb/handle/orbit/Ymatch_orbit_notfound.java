/*
 * Finds which places of a route an orbit misses. initialize checks both arguments and keeps their
 * inspectors. evaluate turns each array into strings and walks the route once against the orbit,
 * keeping a start index that only moves forward. Each call returns a new list.
 */
package cn.net.zalsaza.ydb.handle.orbit;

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
 * Yorbit_notfound(orbit, route): matches a route (places in order) against an orbit and gives the
 * places of the route the orbit does not pass in that order, as an array of strings: empty when the
 * whole route is found. The match is greedy: each route place is looked for after the previous match.
 */
public class Ymatch_orbit_notfound extends GenericUDF {
	/**
	 * Inspectors of the orbit (0) and the route (1), set by initialize and used by strings during
	 * evaluate.
	 */
	private transient ListObjectInspector[] ois;

	@Override
	public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
		if (args.length != 2) {
			throw new UDFArgumentException("Yorbit_notfound(orbit, route) takes two arrays");
		}
		ois = new ListObjectInspector[2];
		for (int i = 0; i < 2; i++) {
			if (!(args[i] instanceof ListObjectInspector)
					|| !(((ListObjectInspector) args[i]).getListElementObjectInspector() instanceof PrimitiveObjectInspector)) {
				throw new UDFArgumentException("Yorbit_notfound argument " + i + " is no array: " + args[i].getTypeName());
			}
			ois[i] = (ListObjectInspector) args[i];
		}
		// The declared result is an array of Java strings, which matches the List<String> that
		// evaluate returns.
		return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
	}

	@Override
	public Object evaluate(DeferredObject[] args) throws HiveException {
		List<String> orbit = strings(args[0].get(), ois[0]);
		List<String> route = strings(args[1].get(), ois[1]);
		List<String> notfound = new ArrayList<String>();
		// Index in the orbit where the search for the next route place starts. Example: orbit
		// [a,b,c,b] and route [b,a,c]. b matches at 1, so from becomes 2. a is not found from 2
		// on, so it is reported. c matches at 2. The result is [a].
		int from = 0;
		for (String place : route) {
			int at = -1;
			for (int i = from; i < orbit.size(); i++) {
				if (String.valueOf(place).equals(orbit.get(i))) {
					at = i;
					break;
				}
			}
			// A missed place leaves from unchanged, so the places after it are still searched for
			// from just past the last match.
			if (at < 0) {
				notfound.add(place);
			} else {
				from = at + 1;
			}
		}
		return notfound;
	}

	private static List<String> strings(Object o, ListObjectInspector oi) {
		List<String> list = new ArrayList<String>();
		// A null array counts as empty, so a null orbit reports the whole route and a null route
		// reports nothing.
		if (o != null) {
			for (Object e : oi.getList(o)) {
				list.add(PrimitiveObjectInspectorUtils.getString(e, (PrimitiveObjectInspector) oi.getListElementObjectInspector()));
			}
		}
		return list;
	}

	@Override
	public String getDisplayString(String[] children) {
		return "Yorbit_notfound(" + String.join(",", children) + ")";
	}
}
