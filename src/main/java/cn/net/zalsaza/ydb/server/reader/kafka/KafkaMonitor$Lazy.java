package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.ObjectCache;

import java.util.HashMap;

public class KafkaMonitor$Lazy {
    //  监控状态
    public ObjectCache<String, HashMap<String, String>> MONITOR = new ObjectCache<String, HashMap<String, String>>(32, CacheConfig.getInstance().scheduler, 3600, null, null);
    /**
     * Keys are "topic@partition@yyyyMMddHH", one baseline per partition per hour.
     */
    public ObjectCache<String, KafkaMonitor$LASTVal> MONITORPos = new ObjectCache<String, KafkaMonitor$LASTVal>(2048, CacheConfig.getInstance().scheduler, 216 * 100, null, null);

    private static Object LOCK = new Object();
    private static KafkaMonitor$Lazy LAZYY = null;

    /**
     * Lazily creates one shared instance. The lock makes concurrent first calls see the same
     * object, and every call takes it.
     */
    public static KafkaMonitor$Lazy LAZY() {
        synchronized (LOCK) {
            if (LAZYY == null) {
                LAZYY = new KafkaMonitor$Lazy();
            }
            return LAZYY;
        }
    }


}
