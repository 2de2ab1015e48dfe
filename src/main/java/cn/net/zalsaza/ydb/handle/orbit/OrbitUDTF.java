/*
 * Base of the orbit table functions. Hive calls initialize first to check the call and fix the
 * output columns, then process once per input row. process turns the array into a list of Java
 * strings and passes it to the subclass's explode, which forwards the rows. The list inspector
 * saved by initialize is the only state, and every process call depends on it.
 */
package cn.net.zalsaza.ydb.handle.orbit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

/**
 * An orbit is the ordered list of places an object went through (an array of strings). The orbit
 * table functions turn one orbit into rows of two columns, a place and a later place (ofrom, oto).
 */
public abstract class OrbitUDTF extends GenericUDTF {
	/**
	 * Set by initialize and read by every process call; being transient, it is not serialized with
	 * the function and is set again by initialize.
	 */
	private transient ListObjectInspector listOI;

	@Override
	public StructObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
		// Accepts exactly one argument, an array with primitive elements, so a map or an array of
		// structs is refused before any row is read.
		if (args.length != 1 || !(args[0] instanceof ListObjectInspector)
				|| !(((ListObjectInspector) args[0]).getListElementObjectInspector() instanceof PrimitiveObjectInspector)) {
			throw new UDFArgumentException(getClass().getSimpleName() + "(orbit) takes one array of places");
		}
		listOI = (ListObjectInspector) args[0];
		List<ObjectInspector> fieldOIs = new ArrayList<ObjectInspector>();
		fieldOIs.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
		fieldOIs.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
		return ObjectInspectorFactory.getStandardStructObjectInspector(Arrays.asList("ofrom", "oto"), fieldOIs);
	}

	@Override
	public void process(Object[] args) throws HiveException {
		// A null orbit forwards no rows instead of failing.
		if (args[0] == null) {
			return;
		}
		List<?> list = listOI.getList(args[0]);
		List<String> orbit = new ArrayList<String>(list.size());
		for (Object o : list) {
			// Each element is converted through the element inspector, so numeric places are
			// passed on in their string form too.
			orbit.add(PrimitiveObjectInspectorUtils.getString(o, (PrimitiveObjectInspector) listOI.getListElementObjectInspector()));
		}
		explode(orbit);
	}

	/** Forwards the (ofrom, oto) rows of one orbit. */
	abstract void explode(List<String> orbit) throws HiveException;

	@Override
	public void close() throws HiveException {
	}
}
