/*
 * Decodes Morton hashes back into coordinate text. The first argument holds one or more hashes
 * separated by single spaces. Each hash is decoded with GeoUtils into "longitude,latitude", and
 * the pairs are joined by single spaces, so "h1 h2" gives "lon1,lat1 lon2,lat2". initialize
 * records a primitive inspector for each argument and rejects any other kind, and evaluate reads
 * only the first argument.
 */
package cn.net.zalsaza.ydb.handle.fun;

import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;
import org.apache.lucene.util.GeoUtils;

public class YMortonUnHash extends GenericUDF {

    private transient PrimitiveObjectInspector[] converters;

    @Override
    public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentTypeException {
        converters = new PrimitiveObjectInspector[args.length];

        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof PrimitiveObjectInspector))
                throw new UDFArgumentTypeException(1, "Primitive Type is expected but " + args[i].getTypeName() + "\" is found");
            converters[i] = (PrimitiveObjectInspector) args[i];
        }

        return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
    }

    /**
     * Prints the hash of a sample point, then the longitude and latitude decoded from it.
     */
    public static void main(String[] args) {
        long h = GeoUtils.mortonHash(0.3, 0.4);
        System.out.println(h);
        System.out.println(GeoUtils.mortonUnhashLon(h));
        System.out.println(GeoUtils.mortonUnhashLat(h));
    }

    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {
        Object code = converters[0].getPrimitiveJavaObject(args[0].get());
        // NULL input yields NULL.
        if (code == null) {
            return null;
        }
        String[] _c = String.valueOf(code).split(" ");

        long h = Utils.parseLong(String.valueOf(_c[0]));
        // Longitude comes before latitude in each pair, the reverse of the order in which
        // YMortonHash takes its arguments.
        String tmp = GeoUtils.mortonUnhashLon(h) + "," + GeoUtils.mortonUnhashLat(h);

        // A single hash returns its pair directly, without building a buffer.
        if (_c.length == 1)
            return new Text(tmp);

        StringBuffer sBuffer = new StringBuffer(tmp);
        for (int i = 1; i < _c.length; i++) {
            h = Utils.parseLong(String.valueOf(_c[i]));
            tmp = GeoUtils.mortonUnhashLon(h) + "," + GeoUtils.mortonUnhashLat(h);
            sBuffer.append(" ").append(tmp);
        }

        return new Text(sBuffer.toString());
    }

    @Override
    public String getDisplayString(String[] children) {
        StringBuilder sb = new StringBuilder();
        // The argument texts are not used, so the display string is always
        // YMortonUnHash(YMortonUnHash).
        sb.append("YMortonUnHash(").append(getClass().getSimpleName()).append(")");
        return sb.toString();
    }
}
