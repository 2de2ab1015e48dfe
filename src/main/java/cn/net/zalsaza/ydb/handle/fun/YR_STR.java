/*
 * Reads an array and a key name on each row, looks the key up with YR.ParserTwo, and returns the
 * found element as Text. initialize stores the two inspectors in fields, and evaluate casts them
 * to a list inspector and a primitive inspector.
 */
package cn.net.zalsaza.ydb.handle.fun;

import java.util.List;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Text;

public class YR_STR extends GenericUDF {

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
        List<?> listValue = ((ListObjectInspector) inputOI).getList(args[0].get());
        // A NULL array returns NULL before the key is read.
        if (listValue == null) {
            return null;
        }
        String _k = PrimitiveObjectInspectorUtils.getString(args[1].get(),
                (PrimitiveObjectInspector) inputOIKey);
        String pq = YR.ParserTwo(listValue, _k);
        // ParserTwo gives null for a list of two or fewer elements, a null key, or a key absent
        // from the last element. That null becomes NULL here instead of being wrapped in Text.
        if (pq == null) {
            return null;
        }
        // For the list [x, y, z, "a,b,c"] and key b, the element found is y.
        return new Text(pq);
    }

    @Override
    public String getDisplayString(String[] children) {
        StringBuilder sb = new StringBuilder();
        sb.append("YR(").append(getClass().getSimpleName()).append(")");
        return sb.toString();
    }
}
