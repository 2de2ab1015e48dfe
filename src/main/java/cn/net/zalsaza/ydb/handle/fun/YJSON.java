package cn.net.zalsaza.ydb.handle.fun;

import cn.net.zalsaza.ydb.json.JSONObject;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;

/**
 * YJSON(name1, value1, name2, value2, ...), registered also as YROW: one row as the text of a JSON
 * object {name1:value1, ...}, the form the import statement ("YROW('s1@json', YSPLITROW(line,...))")
 * hands to the ydbpartion table. A name ending in "@json" takes a JSON object as its value, whose
 * fields become fields of the row. Null values are left out.
 */
public class YJSON extends GenericUDF {
	private transient PrimitiveObjectInspector[] ois;

	@Override
	public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
		if (args.length % 2 != 0) {
			throw new UDFArgumentException("YJSON takes name, value pairs");
		}
		ois = new PrimitiveObjectInspector[args.length];
		for (int i = 0; i < args.length; i++) {
			if (!(args[i] instanceof PrimitiveObjectInspector)) {
				throw new UDFArgumentException("YJSON argument " + i + " is no primitive: " + args[i].getTypeName());
			}
			ois[i] = (PrimitiveObjectInspector) args[i];
		}
		return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] args) throws HiveException {
		JSONObject row = new JSONObject();
		for (int i = 0; i + 1 < args.length; i += 2) {
			Object k = ois[i].getPrimitiveJavaObject(args[i].get());
			Object v = ois[i + 1].getPrimitiveJavaObject(args[i + 1].get());
			if (k != null && v != null && String.valueOf(k).endsWith("@json")) {
				JSONObject fields = new JSONObject(String.valueOf(v));
				for (String name : fields.keySet()) {
					row.put(name, fields.get(name));
				}
			} else if (k != null && v != null) {
				row.put(String.valueOf(k), String.valueOf(v));
			}
		}
		return new Text(row.toString());
	}

	@Override
	public String getDisplayString(String[] children) {
		return "YJSON(" + String.join(",", children) + ")";
	}
}
