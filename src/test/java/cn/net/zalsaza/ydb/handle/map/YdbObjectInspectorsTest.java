/*
 * Feeds values through the project's primitive and array object inspectors using Hive's
 * PrimitiveObjectInspectorUtils and ObjectInspectorUtils, the same entry points Hive operators use
 * to read, copy, compare and hash row fields. The primitive inspectors are handed values of
 * another boxed type or strings, and each is expected to convert them to its own type. The array
 * inspectors are copied to standard Java lists through the copy helper.
 */
package cn.net.zalsaza.ydb.handle.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils.ObjectInspectorCopyOption;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.junit.Test;

/** The project's inspectors as Hive's own utilities read rows through them. */
public class YdbObjectInspectorsTest {

	/** Each element inspector reads the value it is given (not element 0), from a Number or from text. */
	@Test
	public void primitiveInspectorsReadTheGivenValue() {
		Ya100DoubleObjectInspector d = new Ya100DoubleObjectInspector();
		Ya100FloatObjectInspector f = new Ya100FloatObjectInspector();
		Ya100IntegerObjectInspector i = new Ya100IntegerObjectInspector();
		Ya100LongObjectInspector l = new Ya100LongObjectInspector();

		// Each input type differs from the inspector's own: a String for double, a Double for
		// float, a Long for int. The check is therefore of conversion, not of a cast.
		assertEquals(2.5, PrimitiveObjectInspectorUtils.getDouble("2.5", d), 0);
		assertEquals(1.5f, PrimitiveObjectInspectorUtils.getFloat(1.5d, f), 0);
		assertEquals(42, PrimitiveObjectInspectorUtils.getInt(42L, i));
		assertEquals(9L, PrimitiveObjectInspectorUtils.getLong("9", l));
		// getString on the long inspector turns 9L into its decimal text "9".
		assertEquals("9", PrimitiveObjectInspectorUtils.getString(9L, l));

		// WRITABLE copies wrap the converted value. A Float 2.5f becomes DoubleWritable(2.5), and
		// the string "7" becomes IntWritable(7).
		assertEquals(new DoubleWritable(2.5), ObjectInspectorUtils.copyToStandardObject(2.5f, d, ObjectInspectorCopyOption.WRITABLE));
		assertEquals(new FloatWritable(1.5f), ObjectInspectorUtils.copyToStandardObject(1.5, f, ObjectInspectorCopyOption.WRITABLE));
		assertEquals(new IntWritable(7), ObjectInspectorUtils.copyToStandardObject("7", i, ObjectInspectorCopyOption.WRITABLE));
		assertEquals(new LongWritable(8), ObjectInspectorUtils.copyToStandardObject(8, l, ObjectInspectorCopyOption.WRITABLE));
		// A null field gives a null writable instead of an exception.
		assertNull(i.getPrimitiveWritableObject(null));

		// compared and hashed by value, as group-by and joins do
		PrimitiveObjectInspector hiveLong = PrimitiveObjectInspectorFactory.javaLongObjectInspector;
		// An Integer 5 read through the project's long inspector must compare as 0 against a Long
		// 5 read through Hive's own long inspector, and 6 against 5 as positive.
		assertEquals(0, ObjectInspectorUtils.compare(5, l, 5L, hiveLong));
		assertEquals(1, Integer.signum(ObjectInspectorUtils.compare(6, l, 5L, hiveLong)));
		// The same number must hash alike under both inspectors, here 5 as an Integer and as a
		// Long.
		assertEquals(ObjectInspectorUtils.hashCode(5L, hiveLong), ObjectInspectorUtils.hashCode(5, l));
	}

	/** The array inspectors hand out typed elements; nulls stay null. */
	@Test
	public void arrayInspectorsConvertElements() {
		// Mixed input of a numeric string, a Double and a null. The float copy turns 2.7d into
		// 2.7f and the int copy turns 2L into 2, so each element is converted on its own.
		List<Object> raw = Arrays.<Object>asList("1", 2.7d, null);
		assertEquals(Arrays.asList(1.0d, 2.7d, null), copy(raw, new YdbArrayDoubleObjectInspector()));
		assertEquals(Arrays.asList(1.0f, 2.7f, null), copy(raw, new YdbArrayFloatObjectInspector()));
		assertEquals(Arrays.asList(1, 2, null), copy(Arrays.<Object>asList("1", 2L, null), new YdbArrayIntegerObjectInspector()));
		assertEquals(Arrays.asList(1L, 2L, null), copy(Arrays.<Object>asList("1", 2, null), new YdbArrayLongObjectInspector()));
		// The type name follows Hive's array<element> form.
		assertEquals("array<double>", new YdbArrayDoubleObjectInspector().getTypeName());
	}

	/**
	 * The JAVA copy option yields plain Java objects, so the results compare equal to
	 * Arrays.asList of boxed values.
	 */
	private static Object copy(Object list, ObjectInspector oi) {
		return ObjectInspectorUtils.copyToStandardObject(list, oi, ObjectInspectorCopyOption.JAVA);
	}
}
