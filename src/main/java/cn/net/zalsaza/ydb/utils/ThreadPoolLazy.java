/*
 * Holds the settings for a fixed-size named thread pool and creates it only on the first get call.
 * Every later call returns that same pool.
 */
package cn.net.zalsaza.ydb.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolLazy {
    public static Logger LOG = LoggerFactory.getLogger("zalsaza.ThreadPoolLazy");

    private NamedThreadPool.AutoShutdownPool EXECUTE_THREAD_POOL_FETCH = null;
    private Object EXECUTE_THREAD_POOL_FETCH_LOCK = new Object();
    int corePoolSize;
    String name;

    public ThreadPoolLazy(int corePoolSize, String name)
    {
        this.corePoolSize = corePoolSize;
        this.name = name;
    }

    /**
     * The lock makes concurrent first calls create one pool, and the name is prefixed with
     * "ThreadPoolLazy_".
     */
    public NamedThreadPool.AutoShutdownPool get() {
        synchronized (EXECUTE_THREAD_POOL_FETCH_LOCK) {
            if (EXECUTE_THREAD_POOL_FETCH == null) {
                LOG.info(corePoolSize + "," + "ThreadPoolLazy_" + name);
                EXECUTE_THREAD_POOL_FETCH = NamedThreadPool
                        .createWithNameHigh_PoolFix(corePoolSize, "ThreadPoolLazy_" + name);
            }
            return EXECUTE_THREAD_POOL_FETCH;
        }
    }

}
