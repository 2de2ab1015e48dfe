package cn.net.zalsaza.ydb.heartbeat;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.ObjectCache;

import java.util.Map;

/**
 * Both caches are sized by hbWarnErrors. RECENT shares HbExceptionRecentTimeout with the error caches,
 * while LONGTIME uses its own HbWarnLongTimeout. GetReport shows what LONGTIME keeps after RECENT
 * expires it.
 */
public class HeartBeatRunTimeSqlWarnExceptions$Lazy {
    public ObjectCache<String, Map<String, String>> RECENT =
            new ObjectCache<String, Map<String, String>>(
                    UniqConfig.INSTANCE().hbWarnErrors(),
                    CacheConfig.getInstance().scheduler,
                    UniqConfig.INSTANCE().HbExceptionRecentTimeout(),
                    null,
                    null);
    public ObjectCache<String, Map<String, String>> LONGTIME =
            new ObjectCache<String, Map<String, String>>(
                    UniqConfig.INSTANCE().hbWarnErrors(),
                    CacheConfig.getInstance().scheduler,
                    UniqConfig.INSTANCE().HbWarnLongTimeout(),
                    null,
                    null);
    private static Object LOCK = new Object();
    private static HeartBeatRunTimeSqlWarnExceptions$Lazy LAZYY = null;

    /**
     * Single instance, created under LOCK on the first call.
     */
    public static HeartBeatRunTimeSqlWarnExceptions$Lazy LAZY() {
        synchronized (LOCK) {
            if (LAZYY == null)
                LAZYY = new HeartBeatRunTimeSqlWarnExceptions$Lazy();
            return LAZYY;
        }
    }
}
