package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * A condition whose work is done before Spark sees the rows: the reader of the table finds the call
 * in the statement text (Ylocation: YdbImportInputFormat takes its folder; Yfilter, YSQL and the
 * others: the ydb table's reader runs the native query they carry). In Spark every row the reader
 * gives passes, so the call is true.
 */
public abstract class YPushdownMark extends GenericUDF {
	@Override
	public ObjectInspector initialize(ObjectInspector[] args) {
		return PrimitiveObjectInspectorFactory.javaBooleanObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] args) throws HiveException {
		return Boolean.TRUE;
	}

	@Override
	public String getDisplayString(String[] children) {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("(");
		for (int i = 0; i < children.length; i++) {
			sb.append(i > 0 ? "," : "").append(children[i]);
		}
		return sb.append(")").toString();
	}
}
