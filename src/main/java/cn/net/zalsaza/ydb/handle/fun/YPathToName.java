/*
 * Returns the last component of a path string using Hadoop's Path.getName, so "/data/in/part-0001"
 * gives "part-0001". initialize stores a primitive inspector for each argument, rejecting any
 * other kind, and evaluate reads only the first argument.
 */
package cn.net.zalsaza.ydb.handle.fun;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

public class YPathToName extends GenericUDF {

    private transient PrimitiveObjectInspector[] converters;

    @Override
    public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentTypeException {
        converters = new PrimitiveObjectInspector[args.length];

        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof PrimitiveObjectInspector))
                throw new UDFArgumentTypeException(1, "Primitive Type is expected but " + args[i].getTypeName() + "\" is found");
            converters[i] = (PrimitiveObjectInspector) args[i];
        }
        return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
    }

    public Object evaluate(DeferredObject args[]) throws HiveException {
        Object value = converters[0].getPrimitiveJavaObject(args[0].get());
        // String.valueOf turns a NULL value into the text "null", so the result is then the text
        // "null" rather than NULL.
        String path = String.valueOf(value);

        Path pt = new Path(path);
        return pt.getName();
    }

    public String getDisplayString(String[] args) {
        StringBuilder sb = new StringBuilder();
        sb.append("YSplit(");
        // Each argument is followed by a comma, so one argument x prints as YSplit(x,).
        for (int i = 0; i < args.length; ++i) {
            sb.append(args[i]).append(",");
        }
        sb.append(")");
        return sb.toString();
    }
}
