package cn.net.zalsaza.ydb.handle.fun;

import cn.net.zalsaza.ydb.json.JSONObject;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Text;

/**
 * YSPLITROW(line, separator, 'f1,f2,...'): the line cut at each separator (taken literally), the
 * pieces named by the comma separated field list, as the text of a JSON object. Pieces beyond the
 * list are dropped, names beyond the pieces are left out. A null line gives null.
 */
public class YSplitToJson extends GenericUDF {
	private transient PrimitiveObjectInspector[] ois;

	@Override
	public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
		if (args.length != 3) {
			throw new UDFArgumentException("YSPLITROW(line, separator, fields) takes three arguments");
		}
		ois = new PrimitiveObjectInspector[3];
		for (int i = 0; i < 3; i++) {
			if (!(args[i] instanceof PrimitiveObjectInspector)) {
				throw new UDFArgumentException("YSPLITROW argument " + i + " is no primitive: " + args[i].getTypeName());
			}
			ois[i] = (PrimitiveObjectInspector) args[i];
		}
		return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] args) throws HiveException {
		String line = PrimitiveObjectInspectorUtils.getString(args[0].get(), ois[0]);
		if (line == null) {
			return null;
		}
		String sep = PrimitiveObjectInspectorUtils.getString(args[1].get(), ois[1]);
		String[] names = String.valueOf(PrimitiveObjectInspectorUtils.getString(args[2].get(), ois[2])).split(",");
		String[] values = line.split(java.util.regex.Pattern.quote(sep == null || sep.isEmpty() ? "," : sep), -1);
		JSONObject row = new JSONObject();
		for (int i = 0; i < names.length && i < values.length; i++) {
			row.put(names[i].trim(), values[i]);
		}
		return new Text(row.toString());
	}

	@Override
	public String getDisplayString(String[] children) {
		return "YSPLITROW(" + String.join(",", children) + ")";
	}
}
