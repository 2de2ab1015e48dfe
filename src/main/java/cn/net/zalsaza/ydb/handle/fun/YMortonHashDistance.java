/*
 * Measures how far a given point lies from one or more points packed as Morton hashes, and folds
 * the distances into one double. The first argument holds the hashes separated by single spaces,
 * and the second and third give latitude and longitude. initialize stores a primitive inspector
 * for each argument, and evaluate reads the arguments with them. Each hash is decoded to latitude
 * and longitude with GeoUtils and passed with the point to SloppyMath.haversin.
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
import org.apache.lucene.util.SloppyMath;

/*
 * Distance (x1000) from a point to space-separated morton hashes,
 * aggregated by an optional fourth argument: min (default), max, sum or avg.
 */
public class YMortonHashDistance extends GenericUDF {

    private transient PrimitiveObjectInspector[] converters;

    @Override
    public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentTypeException {
        converters = new PrimitiveObjectInspector[args.length];

        for (int i = 0; i < args.length; i++) {
            if (!(args[i] instanceof PrimitiveObjectInspector))
                throw new UDFArgumentTypeException(1, "Primitive Type is expected but " + args[i].getTypeName() + "\" is found");
            converters[i] = (PrimitiveObjectInspector) args[i];
        }
        return PrimitiveObjectInspectorFactory.javaDoubleObjectInspector;
    }

    /**
     * Prints the haversine result for two sample points.
     */
    public static void main(String[] args) {
        double h = SloppyMath.haversin(0.2, 0.2, 0.1, 0.3);
        System.out.println(h);
    }

    /*
     * 已知一个点，现在求离这个点最大，最小，平均的点
     */
    @Override
    public Object evaluate(DeferredObject[] args) throws HiveException {
        Object lat = converters[1].getPrimitiveJavaObject(args[1].get());
        Object lng = converters[2].getPrimitiveJavaObject(args[2].get());

        // A NULL point or NULL hash text yields NULL. The point is checked before the hashes are
        // read.
        if (lat == null || lng == null)
            return null;

        Object code = converters[0].getPrimitiveJavaObject(args[0].get());
        if (code == null) {
            return null;
        }

        String[] _c = String.valueOf(code).split(" ");

        double dist = -1;
        // The first hash seeds the result. With a single hash, its distance is returned as is and
        // the fourth argument is never read.
        long h = Utils.parseLong(String.valueOf(_c[0]));

        dist = SloppyMath.haversin(GeoUtils.mortonUnhashLat(h), GeoUtils.mortonUnhashLon(h),
                Utils.parseDouble(String.valueOf(lat)), Utils.parseDouble(String.valueOf(lng)));

        dist *= 1000d;

        if (_c.length == 1)
            return dist;

        String agg_dist = "min";
        // The fourth argument is read only when the call has one. A NULL there becomes the text
        // "null", which matches no mode. Like any unknown mode, it leaves the loop without effect,
        // so the first distance is returned.
        if (converters.length >= 4) {
            Object o = converters[3].getPrimitiveJavaObject(args[3].get());
            agg_dist = String.valueOf(o);
        }

        for (int i = 1; i < _c.length; i++) {
            h = Utils.parseLong(String.valueOf(_c[i]));
            double dis = SloppyMath.haversin(GeoUtils.mortonUnhashLat(h), GeoUtils.mortonUnhashLon(h),
                    Utils.parseDouble(String.valueOf(lat)), Utils.parseDouble(String.valueOf(lng)));

            dis *= 1000d;

            if (agg_dist.equals("min")) {
                dist = Math.min(dist, dis);
            } else if (agg_dist.equals("max")) {
                dist = Math.max(dist, dis);
            } else if (agg_dist.equals("sum")) {
                dist += dis;
            } else if (agg_dist.equals("avg")) {
                dist += dis;
            }
        }

        // The sum of all distances is divided by the count of hashes, the first one included:
        // distances 10, 20 and 30 give 60 / 3 = 20.
        if (agg_dist.equals("avg") && _c.length > 1) {
            dist = dist / _c.length;
        }

        return dist;
    }

    @Override
    public String getDisplayString(String[] children) {
        StringBuilder sb = new StringBuilder();
        sb.append("YMortonHashDistance(").append(getClass().getSimpleName()).append(")");
        return sb.toString();
    }
}
