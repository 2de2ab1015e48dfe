/*
 * Converts dotted decimal IP strings into InetAddress objects without a name lookup. Each dot
 * field becomes one byte. Results are cached by the exact input string.
 */
package cn.net.zalsaza.ydb.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

public class SocketUtils {


    private static byte[] getIpByte(String ipStr) {
        String[] fields = ipStr.split("\\.");
        byte[] bytes = new byte[fields.length];
        for (int i = 0; i < fields.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(fields[i]) & 0xFF);
        }
        return bytes;
    }

    /**
     * Shared by all callers. Hits are read without locking; misses recheck under the lock before
     * building, so concurrent callers store one object per string. Past 10240 entries the map is
     * emptied whole, not trimmed.
     */
    private static ConcurrentHashMap<String, InetAddress> cache = new ConcurrentHashMap<String, InetAddress>();
    private static Object lock = new Object();

    public static InetAddress getAddressByIp(final String ip) throws UnknownHostException {
        InetAddress add = cache.get(ip);
        if (add == null) {
            synchronized (lock) {
                add = cache.get(ip);
                if (add == null) {
                    add = InetAddress.getByAddress(getIpByte(ip));
                    if (cache.size() > 10 * 1024)
                        cache.clear();
                    cache.put(ip, add);
                }
            }
        }
        return add;
    }
}
