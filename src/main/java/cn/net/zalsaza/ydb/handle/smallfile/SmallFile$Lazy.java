package cn.net.zalsaza.ydb.handle.smallfile;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.valmedor.ObjectCache;

/**
 * Single holder of the one-thread SmallFileWriter pool and the expiring sync cache. It is built on
 * first use.
 */
public class SmallFile$Lazy {
    NamedThreadPool.AutoShutdownPool cleanThreadDirectory = NamedThreadPool.createWithName_PoolFix(1, "SmallFileWriter");
    /**
     * Each entry's expiry calls SmallFile.sync() through SmallFile$Lazy$1.
     */
    ObjectCache<String, String> sync = new ObjectCache<String, String>(
            new TimerPools("SmallFileWriter"), 60,
            new SmallFile$Lazy$1(this));

    private static Object LOCK = new Object();
    private static SmallFile$Lazy LAZYY = null;

    public static SmallFile$Lazy LAZY() {
        // Locking on every call means the instance is created exactly once.
        synchronized (LOCK) {
            if (LAZYY == null)
                LAZYY = new SmallFile$Lazy();
            return LAZYY;
        }
    }
}
