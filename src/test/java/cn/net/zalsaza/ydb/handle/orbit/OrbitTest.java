/*
 * Runs the orbit table functions and the notfound function on lists of strings, each inspected as
 * a Hive standard list of Java strings, and compares their output with expected lists.
 */
package cn.net.zalsaza.ydb.handle.orbit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.udf.generic.Collector;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredJavaObject;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredObject;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.junit.Test;

public class OrbitTest {
	/**
	 * One list-of-string inspector, used for every argument of each function under test.
	 */
	static final ObjectInspector STRS = ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaStringObjectInspector);

	/**
	 * Initializes the table function with one list argument, sets a collector, processes one row
	 * and returns every forwarded row as "from>to". The collector must be in place before process
	 * is called.
	 */
	static List<String> explode(OrbitUDTF f, List<String> orbit) throws Exception {
		final List<String> rows = new ArrayList<String>();
		f.initialize(new ObjectInspector[] { STRS });
		f.setCollector(new Collector() {
			@Override
			public void collect(Object input) {
				Object[] r = (Object[]) input;
				// Each forwarded row is an Object array; its first two columns are joined by ">".
				rows.add(r[0] + ">" + r[1]);
			}
		});
		f.process(new Object[] { orbit });
		return rows;
	}

	@Test
	public void pairsAreTheSteps() throws Exception {
		// Three places give two pairs, each place with the next one.
		assertEquals(Arrays.asList("a>b", "b>c"), explode(new Yexplode_list_to_pair(), Arrays.asList("a", "b", "c")));
	}

	@Test
	public void cubeIsEveryLaterPlace() throws Exception {
		// Each place is paired with every place after it, so three places give three pairs.
		assertEquals(Arrays.asList("a>b", "a>c", "b>c"), explode(new Yexplode_orbit_cube(), Arrays.asList("a", "b", "c")));
	}

	@Test
	public void notfoundKeepsTheRouteOrder() throws Exception {
		Ymatch_orbit_notfound f = new Ymatch_orbit_notfound();
		f.initialize(new ObjectInspector[] { STRS, STRS });
		// For these two lists the function must return a then d, in that order.
		DeferredObject[] args = { new DeferredJavaObject(Arrays.asList("a", "b", "c")), new DeferredJavaObject(Arrays.asList("b", "a", "c", "d")) };
		assertEquals(Arrays.asList("a", "d"), f.evaluate(args));
	}
}
