/*
 * Reads an array and a key name on each row, looks the key up with YR.ParserTwo, and returns the
 * found element parsed by Utils.parseInt. initialize stores the two inspectors in fields, and
 * evaluate casts them to a list inspector and a primitive inspector.
 */
package cn.net.zalsaza.ydb.handle.fun;

import cn.net.zalsaza.ydb.utils.Utils;

import java.util.List;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

public class YR_INT extends GenericUDF {

    @Override
    public ObjectInspector initialize(ObjectInspector[] args) {
        inputOI = args[0];
        inputOIKey = args[1];
        return PrimitiveObjectInspectorFactory.javaIntObjectInspector;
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
        // For the list [1, 2, 3, "a,b,c"] and key c, the last element ends with ",c". ParserTwo
        // returns the element just before the last one, index 2, so the text 3 is parsed.
        return Utils.parseInt(YR.ParserTwo(listValue, _k));
    }

    @Override
    public String getDisplayString(String[] children) {
        StringBuilder sb = new StringBuilder();
        sb.append("YR(").append(getClass().getSimpleName()).append(")");
        return sb.toString();
    }
}
