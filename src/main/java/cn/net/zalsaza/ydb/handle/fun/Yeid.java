package cn.net.zalsaza.ydb.handle.fun;

import cn.net.valmedor.UuidGenerator;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;

/**
 * Yeid(): a new unique id for each row (UuidGenerator), e.g. to key the rows an insert writes.
 * Arguments are ignored.
 */
@UDFType(deterministic = false, stateful = true)
public class Yeid extends GenericUDF {
	@Override
	public ObjectInspector initialize(ObjectInspector[] args) {
		return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] args) throws HiveException {
		return new Text(UuidGenerator.generate());
	}

	@Override
	public String getDisplayString(String[] children) {
		return "Yeid()";
	}
}
