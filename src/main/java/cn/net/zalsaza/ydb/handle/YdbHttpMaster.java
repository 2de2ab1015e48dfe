/*
 * Submits one task with key 1 to AsyncGet on a shared pool, and returns null when the string form
 * of the result is empty, otherwise that string.
 */
package cn.net.zalsaza.ydb.handle;

import lombok.SneakyThrows;
import cn.net.zalsaza.ydb.utils.AsyncGet;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YdbHttpMaster {
    public static Logger LOG = LoggerFactory.getLogger("zalsaza.YdbHttpMaster");

    private static AsyncGet.CachePool POOL = new AsyncGet.CachePool(2, 32, 600, "YdbHttpMaster");

    /**
     * Lombok's SneakyThrows lets checked exceptions from AsyncGet.async leave get without being
     * declared.
     */
    @SneakyThrows
    public static String get() {

        List<Integer> x = Arrays.asList(1);
        String r = String.valueOf(AsyncGet.async(POOL, x, new AsyncGet.AsyncFunc<String>() {
            @Override
            public String apply(Integer key) throws Throwable {
                // The task returns an empty string for any key.
                return "";
            }
        }));
        if (r.isEmpty()) {
            return null;
        } else {
            return r;
        }
    }
}
