/*
 * Assorted helpers shared across the code: Lucene segment cache keys, elapsed-time text, Java
 * object serialization, log trimming, and lenient number parsing that maps null, empty, "null" or
 * bad input to zero. It also builds and caches the host address and process id under one lock.
 * SegmentReaderCacheKey gives segment readers a value-based identity built from index and
 * directory details, so two keys for the same segment compare equal.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.BlockRamDirectory;
import cn.net.valmedor.IndexSearcherRef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    public static Logger LOG = LoggerFactory.getLogger("zalsaza.Utils");

    /**
     * Segment readers get a value-based key. Any other reader falls back to its own core cache
     * key, with an error logged because that key may never compare equal to a later one.
     */
    public static Object getCoreCacheKey(IndexSearcherRef ref, LeafReader reader) {
        if (reader instanceof SegmentReader) {
            return new SegmentReaderCacheKey(ref,(SegmentReader)reader);
        }else {
            LOG.error("getCoreCacheKey " + reader.getClass().getName() + " is not SegmentReader may cause OOM when use soft ref key");
            return reader.getCoreCacheKey();
        }
    }

    /**
     * Unit labels: milliseconds, seconds, minutes, hours, days. readableDiv[i] is how many of unit
     * i make the next unit, and the last entry stops the climb at days.
     */
    static String[] readableTime = { "毫秒", "秒", "分钟", "小时", "天" };
    static int[] readableDiv = { 1000, 60, 60, 24, Integer.MAX_VALUE };

    /**
     * Divides the elapsed milliseconds by each step until the value is below the step, then labels
     * it with that unit. For 90000 ms: 90000/1000 = 90 seconds, 90/60 = 1.5, and 1.5 is under 60,
     * so the result is "1.5" minutes.
     */
    public static String toReadableTime(long time) {
        long c = MillisecondClock.CLOCK.now();
        double data = c - time;
        String clu = "b";
        for (int i = 0; i < readableTime.length; i++) {
            if (data < readableDiv[i]) {
                clu = readableTime[i];
                break;
            } else {
                data = data / readableDiv[i];
            }
        }
        DecimalFormat format =  new DecimalFormat("#.0");
        return format.format(data) + clu;
    }

    /**
     * Java serialization into a byte array. Closing the stream before toByteArray flushes its
     * buffered bytes, and an IOException is rethrown unchecked.
     */
    public static byte[] serialize(Object obj) {
        long c = System.currentTimeMillis();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(obj);
            os.close();
            byte[] o = out.toByteArray();
            if (LOG.isDebugEnabled()) {
                LOG.debug("serialize " + (o == null ? "null" : o.length) + "," + (System.currentTimeMillis() - c));
            }
            return o;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses serialize. A stream or class-loading failure is rethrown unchecked, so callers
     * never see checked exceptions.
     */
    public static Object deserialize(byte[] by) {
        long c = System.currentTimeMillis();
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(by);
            ObjectInputStream inputStream = new ObjectInputStream(input);
            Object r = inputStream.readObject();
            inputStream.close();
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "deserialize " + (by == null ? "null" : by.length) + "," + (System.currentTimeMillis() - c));
            }
            return r;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The check runs before each append, so at most 129 arrays are rendered, each followed by a
     * comma. The text is then capped at 5120 chars.
     */
    public static String cutForLog(ArrayList<Object[]> l) {
        StringBuffer buf = new StringBuffer();
        int c = 0;
        for (Object[] aa : l) {
            if (c++ > 128) {
                break;
            }
            buf.append(ArraystoString(aa)).append(",");
        }
        return cutForLog(buf.toString());
    }

    /**
     * Elements are separated and ended by a space; a null array gives "null".
     */
    public static String ArraystoString(Object[] aa) {
        if (aa == null) {
            return "null";
        }
        StringBuilder bu = new StringBuilder();
        for (Object s : aa) {
            bu.append(String.valueOf(s)).append(" ");
        }
        return bu.toString();
    }

    /**
     * Keeps at most the first 5120 chars.
     */
    public static String cutForLog(String value) {
        int len = 5 * 1024;
        if (value.length() < len) {
            return value;
        }
        return value.substring(0, len);
    }

    /**
     * Process-wide counter; the first value returned is 1.
     */
    private static AtomicLong aint = new AtomicLong(0);
    public static long getIncLong() {
        return aint.incrementAndGet();
    }

    /**
     * Keeps the last len chars, or the whole value when it is no longer than len.
     */
    public static String cutForLogEnd(String value, int len) {
        int p = value.length() - len;
        if (p <= 0) {
            return value;
        }
        return value.substring(p);
    }

    /**
     * Only the path part of the URI is kept, without scheme or authority.
     */
    public static String pathToString(Path path) {
        return path.toUri().getPath();
    }

    /**
     * Any parse failure, including overflow, gives 0 instead of an exception.
     */
    public static long parseLong(String v) {
        if (v == null || v.isEmpty() || v.equals("null")) {
            return 0;
        }
        try {
            return Long.parseLong(v);
        }catch (Throwable r){
            return 0;
        }
    }

    /**
     * Tries an exact long first, then truncates a decimal: "3.7" gives 3. Text that neither parses
     * as a long nor a double gives 0.
     */
    public static long parseDoubleToLong(String v) {
        if (v == null || v.isEmpty() || v.equals("null")) {
            return 0;
        }
        try {
            return Long.parseLong(v);
        }catch (Throwable r){
            return Double.valueOf(parseDouble(v)).longValue();
        }
    }

    /**
     * Like parseDoubleToLong but for int: "2.9" gives 2.
     */
    public static int parseDoubleInt(String v) {
        if (v == null || v.isEmpty() || v.equals("null")) {
            return 0;
        }
        try {
            return Integer.parseInt(v);
        }catch (Throwable r){
            return Double.valueOf(parseDouble(v)).intValue();
        }
    }
    private static ThreadLocal<DecimalFormat> format = new ThreadLocal<DecimalFormat>();

    /**
     * Returns the format stored for this thread or, when none is stored, a new one. It shows up to
     * 18 fraction digits without trailing zeros, so 1.50 prints as "1.5".
     */
    public static DecimalFormat format() {
        DecimalFormat df = format.get();
        if (df == null) {
            df = new DecimalFormat("#.##################");
        }
        return df;
    }

    /**
     * The result has one more slot than value, holding sbingleName. [1.5, "x"] with name n gives
     * ["1.5","x","n"].
     */
    public static final String[] FormatToString(Object[] value, String sbingleName) {
        if (value == null) {
            return null;
        }
        String[] res = new String[value.length + 1];
        for (int i = 0; i < value.length; i++) {
            res[i] = FormatToString(value[i]);
        }
        res[value.length] = sbingleName;
        return res;
    }

    /**
     * Doubles and floats use the format above, avoiding exponent notation. Null stays null.
     */
    public static final String FormatToString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Double) {
            Double d = (Double) value;
            return Utils.format().format(d);
        }
        if (value instanceof Float) {
            Float d = (Float) value;
            return Utils.format().format(d);
        }
        return String.valueOf(value);
    }

    /**
     * Malformed or empty text gives 0.
     */
    public static final double parseDouble(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        }catch (Throwable r){
            return 0;
        }
    }

    /**
     * Same rules as parseDouble, for float.
     */
    public static float parseFloat(String ss) {
        if (ss == null || ss.isEmpty() || ss.equals("null")) {
            return 0;
        }
        try {
            float f = Float.parseFloat(ss);
            return f;
        }catch (Throwable r){
            return 0;
        }
    }



    /**
     * Cached host address, guarded by obj together with stringPid.
     */
    private static String strip = null;
    private static Object obj = new Object();

    public static String getDebugIp() {
        synchronized (obj) {
            if (strip == null) {
                try {
                    strip = InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException e) {
                    strip = "0.0.0.0";
                }
            }
            return String.valueOf(strip);
        }
    }

    private static String stringPid = null;

    /**
     * Takes the text before '@' in the runtime name. Any failure caches "0".
     */
    public static String getPid() {
        synchronized (obj) {
            if (stringPid == null) {
                try {
                    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
                    String name = runtime.getName(); // format: "pid@hostname"
                    stringPid = name.substring(0, name.indexOf('@'));
                }catch(Throwable s) {
                    stringPid = "0";
                }
            }
            return String.valueOf(stringPid);
        }
    }

    /**
     * key is a regular expression. Null or empty input gives an empty array rather than [""].
     */
    public static String[] split(String val, String key) {
        if (val == null || val.isEmpty()) {
            return new  String[0];
        }
        return val.split(key);
    }

    /**
     * Numbers are truncated by intValue. Anything else goes through its string form, so null
     * becomes "null" and then 0.
     */
    public static int parseObjectInt(Object v) {
        if (v instanceof Number) {
            Number s = (Number)v;
            return  s.intValue();
        }
        String ss = String.valueOf(v);
        return parseInt(ss);
    }

    public static int parseInt(String v) {
        if (v == null || v.isEmpty() || v.equals("null")) {
            return 0;
        }
        try {
            return Integer.parseInt(v);
        }catch (Throwable r){
            return 0;
        }
    }

    /**
     * Identifies a Lucene segment by a descriptive name plus its CRC32. Equal names give equal
     * checksums, so equal keys share a hash.
     */
    public static class SegmentReaderCacheKey {
        long crc32;
        String fullName;

        public String toString() {
            return "[crc32=" + crc32 + ", fullName=" + fullName + "]";
        }

        /**
         * Hashes only the checksum; equals also compares the full name, so CRC collisions do not
         * merge keys.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((int) (crc32 ^ (crc32 >>> 32)));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SegmentReaderCacheKey other = (SegmentReaderCacheKey) obj;
            if (crc32 != other.crc32) {
                return false;
            }

            if (fullName == null) {
                if (other.fullName != null) {
                    return false;
                }
            } else if (!fullName.equals(other.fullName)) {
                return false;
            }
            return true;
        }

        /**
         * The name joins the ref name, segment name, directory hash, root path and ref path,
         * separated by '@'. The root prefix is replaced by "~" in the ref path and directory text.
         * The checksum is taken over the name's bytes in the platform charset.
         */
        public SegmentReaderCacheKey(IndexSearcherRef ref,SegmentReader reader) {
            String rrt = ref.getRootPath();
            StringBuffer buf = new StringBuffer();
            Directory dir = reader.directory();
            buf.append(ref.getName()).append("@");
            buf.append(reader.getSegmentName()).append("@");
            buf.append(dir.hashCode()).append("@");
            buf.append(ref.getRootPath()).append("@");
            buf.append(ref.getPath().replace(rrt, "~")).append("@");
            // For a BlockRamDirectory its string form is left out of the name.
            if (dir instanceof BlockRamDirectory) {

            }else {
                buf.append(String.valueOf(dir).replace(rrt, "~"));
            }
            fullName = buf.toString();
            CRC32 crc = new CRC32();
            crc.update(fullName.getBytes());
            crc32 = crc.getValue();
        }
    }

}
