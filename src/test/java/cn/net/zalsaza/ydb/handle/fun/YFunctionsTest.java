/*
 * Exercises the Y user-defined functions one call at a time, and the Y statistics aggregates
 * across a partial and a final step. eval initializes a GenericUDF with the given inspectors and
 * evaluates it once on plain Java values wrapped as deferred objects. strs builds an array of n
 * string inspectors. aggregate follows Hive's two-phase path: two PARTIAL1 buffers take
 * alternating values, and a FINAL evaluator merges both partial results before terminating.
 */
package cn.net.zalsaza.ydb.handle.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredJavaObject;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredObject;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.Text;
import org.junit.Test;

public class YFunctionsTest {
	static final ObjectInspector STR = PrimitiveObjectInspectorFactory.javaStringObjectInspector;
	static final ObjectInspector STRS = ObjectInspectorFactory.getStandardListObjectInspector(STR);

	static Object eval(GenericUDF udf, ObjectInspector[] ois, Object... args) throws Exception {
		// initialize runs on every call, so one function instance can be evaluated again, as the
		// Yeid test does.
		udf.initialize(ois);
		DeferredObject[] d = new DeferredObject[args.length];
		for (int i = 0; i < args.length; i++) {
			d[i] = new DeferredJavaObject(args[i]);
		}
		return udf.evaluate(d);
	}

	static ObjectInspector[] strs(int n) {
		ObjectInspector[] o = new ObjectInspector[n];
		Arrays.fill(o, STR);
		return o;
	}

	@Test
	public void pushdownMarksPassEveryRow() throws Exception {
		// Each marker returns true here, so Spark keeps the row.
		assertEquals(Boolean.TRUE, eval(new Yfilter(), strs(2), "t", "ydbpartion='p1'"));
		assertEquals(Boolean.TRUE, eval(new Ylocation(), strs(1), "/data/in"));
		assertEquals(Boolean.TRUE, eval(new YSQL(), strs(3), "from", "select a from t", "segment"));
	}

	@Test
	public void yrowMakesOneJsonRow() throws Exception {
		// a name@json value is merged field by field; a null value is left out
		assertEquals(new Text("{\"a\":\"1\",\"c\":\"2\"}"), eval(new YJSON(), strs(6), "s1@json", "{\"a\":\"1\"}", "b", null, "c", "2"));
	}

	@Test
	public void ysplitrowNamesThePieces() throws Exception {
		// Splitting on ",", the pieces are named a and b in order; the third piece has no name and
		// is left out.
		assertEquals(new Text("{\"a\":\"1\",\"b\":\"x|y\"}"), eval(new YSplitToJson(), strs(3), "1,x|y,extra", ",", "a,b"));
		assertNull(eval(new YSplitToJson(), strs(3), null, ",", "a"));
	}

	@Test
	public void ybase64RoundTrip() throws Exception {
		// 女 is three UTF-8 bytes, which Base64 writes as four characters; a second argument
		// "decode" reverses it.
		assertEquals(new Text("5aWz"), eval(new Ybase64(), strs(1), "女"));
		assertEquals(new Text("女"), eval(new Ybase64(), strs(2), "5aWz", "decode"));
	}

	@Test
	public void yeidDiffersPerRow() throws Exception {
		Yeid f = new Yeid();
		Object a = eval(f, strs(0));
		assertEquals(36, a.toString().length());
		// Two calls on the same instance give different ids.
		assertEquals(false, a.equals(eval(f, strs(0))));
	}

	@Test
	public void yconcatWsSkipsNullsAndFlattensArrays() throws Exception {
		// The first argument is the separator; the null is skipped and the list adds its elements
		// in order.
		assertEquals(new Text("a-b-c"), eval(new YConcat_ws(), new ObjectInspector[] { STR, STR, STR, STRS }, "-", "a", null, Arrays.asList("b", "c")));
	}

	@Test
	public void ymortonHashTakesLatitudeThenLongitude() throws Exception {
		// Arguments are latitude then longitude; unhashing recovers each to within 1e-6.
		long h = (Long) eval(new YMortonHash(), strs(2), "39.9", "116.4");
		assertEquals(116.4, org.apache.lucene.util.GeoUtils.mortonUnhashLon(h), 1e-6);
		assertEquals(39.9, org.apache.lucene.util.GeoUtils.mortonUnhashLat(h), 1e-6);
		// Beijing to Shanghai is about 1071 km; the distance is in meters
		assertEquals(1071000, (Double) eval(new YMortonHashDistance(), strs(3), String.valueOf(h), "31.2", "121.5"), 5000);
	}

	@Test
	public void ycrossGivesEveryCombination() throws Exception {
		// The first argument joins the pieces; the first list varies slowest, giving a_1, a_2,
		// b_1, b_2.
		assertEquals(Arrays.asList("a_1", "a_2", "b_1", "b_2"), eval(new YCross(), new ObjectInspector[] { STR, STRS, STRS }, "_", Arrays.asList("a", "b"), Arrays.asList("1", "2")));
	}

	@Test
	public void yanalyzerCutsTerms() throws Exception {
		// Punctuation splits the terms, and each term is lower-cased.
		assertEquals(Arrays.asList("hello", "world"), eval(new YAnalyzer(), strs(1), "Hello, World"));
	}

	static Object aggregate(YStat stat, Object field, List<?> values) throws Exception {
		TypeInfo[] types = { TypeInfoFactory.stringTypeInfo, TypeInfoFactory.stringTypeInfo };
		GenericUDAFEvaluator partial = stat.getEvaluator(types);
		ObjectInspector[] in = { PrimitiveObjectInspectorFactory.getPrimitiveJavaObjectInspector(TypeInfoFactory.stringTypeInfo) , STR };
		// The first argument is a constant string holding the field name, as Hive passes a
		// literal; "*" makes Ycount count every row.
		in[0] = PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(TypeInfoFactory.stringTypeInfo, new Text(String.valueOf(field)));
		ObjectInspector partialOI = partial.init(GenericUDAFEvaluator.Mode.PARTIAL1, in);
		GenericUDAFEvaluator.AggregationBuffer b1 = partial.getNewAggregationBuffer();
		GenericUDAFEvaluator.AggregationBuffer b2 = partial.getNewAggregationBuffer();
		for (int i = 0; i < values.size(); i++) {
			// Even positions go to b1 and odd ones to b2, so merging two partials is exercised.
			partial.iterate(i % 2 == 0 ? b1 : b2, new Object[] { field, values.get(i) });
		}
		GenericUDAFEvaluator fin = stat.getEvaluator(types);
		fin.init(GenericUDAFEvaluator.Mode.FINAL, new ObjectInspector[] { partialOI });
		GenericUDAFEvaluator.AggregationBuffer f = fin.getNewAggregationBuffer();
		fin.merge(f, partial.terminatePartial(b1));
		fin.merge(f, partial.terminatePartial(b2));
		return fin.terminate(f);
	}

	@Test
	public void statisticsMergePartials() throws Exception {
		// null is missing and "x" is not a number. count(*) sees 5 rows and count(f) 4 non-null
		// ones. The numbers 3, 5 and 1 give sum 9, max 5, min 1 and average 3. As strings, "x" is
		// the largest and "1" the smallest.
		List<String> v = Arrays.asList("3", null, "5", "x", "1");
		assertEquals(5L, aggregate(new Ycount(), "*", v));
		assertEquals(4L, aggregate(new Ycount(), "f", v));
		assertEquals(9.0, aggregate(new Ysum(), "f", v));
		assertEquals(5.0, aggregate(new Ymax(), "f", v));
		assertEquals(1.0, aggregate(new Ymin(), "f", v));
		assertEquals(3.0, aggregate(new Yavg(), "f", v));
		assertEquals("x", aggregate(new Ymaxstring(), "f", v));
		assertEquals("1", aggregate(new Yminstring(), "f", v));
		// With no value at all, the sum is null rather than 0.
		assertNull(aggregate(new Ysum(), "f", Arrays.asList((String) null)));
	}
}
