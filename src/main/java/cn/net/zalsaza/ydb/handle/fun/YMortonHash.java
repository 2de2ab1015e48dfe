/*
 * Encodes a latitude/longitude pair into a single long Morton hash with Lucene's GeoUtils.
 * initialize records a primitive inspector for each argument and rejects any argument that is not
 * primitive. evaluate reads latitude from the first argument and longitude from the second through
 * those inspectors.
 */
package cn.net.zalsaza.ydb.handle.fun;

import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.lucene.util.GeoUtils;

public class YMortonHash extends GenericUDF {

    private transient PrimitiveObjectInspector[] converters;

    @Override
    public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentTypeException {
        converters = new PrimitiveObjectInspector[args.length];

        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof PrimitiveObjectInspector))
                throw new UDFArgumentTypeException(1, "Primitive Type is expected but " + args[i].getTypeName() + "\" is found");
            converters[i] = (PrimitiveObjectInspector) args[i];
        }
        return PrimitiveObjectInspectorFactory.javaLongObjectInspector;
    }

    /**
     * Prints the hash of (0, 0), then the longitude and latitude decoded back from it.
     */
    public static void main(String[] args) {
        long h = GeoUtils.mortonHash(0, 0);
        System.out.println(h);
        System.out.println(GeoUtils.mortonUnhashLon(h));
        System.out.println(GeoUtils.mortonUnhashLat(h));
    }

    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {
        Object lat = converters[0].getPrimitiveJavaObject(args[0].get());
        Object lng = converters[1].getPrimitiveJavaObject(args[1].get());
        // If either coordinate is NULL, the result is NULL.
        if (lat == null || lng == null) {
            return null;
        }
        // The call receives longitude first and latitude second, the reverse of the SQL argument
        // order. Each value is turned into text first, so numeric and string columns go through
        // the same parser.
        return GeoUtils.mortonHash(Utils.parseDouble(String.valueOf(lng)), Utils.parseDouble(String.valueOf(lat)));
    }

    @Override
    public String getDisplayString(String[] children) {
        StringBuilder sb = new StringBuilder();
        // The argument texts are not used, so the display string is always
        // YMortonHash(YMortonHash).
        sb.append("YMortonHash(").append(getClass().getSimpleName()).append(")");
        return sb.toString();
    }
}
