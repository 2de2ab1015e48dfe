package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.ObjectCache;

import java.util.Map;

/**
 * Both caches are sized by hbErrors with the default policy. RECENT expires after HbExceptionRecentTimeout
 * and LONGTIME after HbExceptionLongTimeout. GetReport shows only what LONGTIME keeps after RECENT lets
 * it go.
 */
public class HeartBeatRunTimeExceptions$Lazy {
    public ObjectCache<String, Map<String, String>> RECENT =
            new ObjectCache<String, Map<String, String>>(
                    UniqConfig.INSTANCE().hbErrors(),
                    CacheConfig.getInstance().scheduler,
                    UniqConfig.INSTANCE().HbExceptionRecentTimeout(),
                    null,
                    null);
    public ObjectCache<String, Map<String, String>> LONGTIME =
            new ObjectCache<String, Map<String, String>>(
                    UniqConfig.INSTANCE().hbErrors(),
                    CacheConfig.getInstance().scheduler,
                    UniqConfig.INSTANCE().HbExceptionLongTimeout(),
                    null,
                    null);
    private static Object LOCK = new Object();
    private static HeartBeatRunTimeExceptions$Lazy LAZYY = null;

    /**
     * Single instance, created under LOCK on the first call.
     */
    public static HeartBeatRunTimeExceptions$Lazy LAZY() {
        synchronized (LOCK) {
            if (LAZYY == null)
                LAZYY = new HeartBeatRunTimeExceptions$Lazy();
            return LAZYY;
        }
    }
}
