/*
 * Turns an array of delimited strings into one JSON object text. Each element is split by the
 * delimiter given as the second argument. The first piece becomes a key and the second piece
 * becomes its value. initialize keeps both argument inspectors in fields, and evaluate reads the
 * list and the delimiter through them on every row, so initialize must run first.
 */
package cn.net.zalsaza.ydb.handle.fun;

import cn.net.zalsaza.ydb.json.JSONException;
import cn.net.zalsaza.ydb.json.JSONObject;

import java.util.List;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Text;

public class YKVList extends GenericUDF {

    @Override
    public ObjectInspector initialize(ObjectInspector[] args) {
        inputOI = args[0];
        inputOIKey = args[1];
        return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
    }

    private transient ObjectInspector inputOI = null;
    private transient ObjectInspector inputOIKey = null;

    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {
        JSONObject node = new JSONObject();
        String _k = PrimitiveObjectInspectorUtils.getString(args[1].get(),
                (PrimitiveObjectInspector) inputOIKey);
        List<?> listValue = ((ListObjectInspector) inputOI).getList(args[0].get());
        // A null array yields NULL and not an empty object.
        if (listValue == null) {
            return null;
        }

        for (int index = 0, size = listValue.size(); index < size; index++) {

            String t = String.valueOf(listValue.get(index));
            // split treats the delimiter as a regular expression and drops trailing empty pieces.
            // With delimiter "=", the element "a=b=c" gives [a, b, c] and stores a:b. The element
            // "a=" gives only [a] and is skipped below.
            String[] _t = t.split(_k);

            if (_t == null || _t.length <= 1) {
                continue;
            }

            try {
                // A JSONException from put is ignored, and the loop moves on to the next element.
                node.put(String.valueOf(_t[0]), _t[1]);
            } catch (JSONException e) {
            }
        }
        return new Text(node.toString());
    }

    @Override
    public String getDisplayString(String[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append("YKVList(");
        // Arguments are printed in pairs joined by a colon, so (a, b) gives YKVList(a:b). A
        // trailing odd argument is left out.
        for (int i = 0; i + 1 < args.length; i += 2) {
            sb.append(args[i]).append(":").append(args[i + 1]);
        }
        sb.append(")");
        return sb.toString();
    }
}
