/*
 * Detects a stalled SQL heartbeat and can end the process. SQLCheck queues check on a lazily
 * created two-thread pool. check runs at most once per 20 minutes and compares the time since
 * YdbSqlHeartBeat.LAST_SUCCESS_HB_TS with the configured SQLCheckDieSecs, exiting if the
 * configuration enables it. Unlike the shard and GC checks, there is no retry or failure counter:
 * one stale reading is enough.
 */
package cn.net.zalsaza.ydb.exec;

import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class YdbServiceSqlCheckServer {

    static Logger LOG = Logger.getLogger("zalsaza.YdbServiceSqlCheckServer");

    private static AtomicLong lastCheckTS = new AtomicLong(0);
    private static Object checkLock = new Object();
    private static Object lastCheckLock = new Object();
    private static AutoShutdownPool POOL = null;

    public synchronized static AutoShutdownPool getPool() {
        if (POOL != null) {
            return POOL;
        } else {
            POOL = NamedThreadPool.createWithNameLow_PoolFix(2, "YdbServiceSqlCheckServer");
            return POOL;
        }
    }

    public static void SQLCheck() {
        getPool().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.currentThread().setName("YdbServiceSqlCheckServer");
                    check();
                } catch (Throwable e) {
                    LOG.error("SQLCheck failed", e);
                } finally {
                    Thread.currentThread().setName("Idle");
                }
            }
        });
    }

    /**
     * The heartbeat counts as dead only when strictly more than dieSecs seconds have passed; with
     * dieSecs 60, 60001 ms is dead and 60000 ms is not.
     */
    static boolean isSqlDead(long sinceLastHeartbeatMs, int dieSecs) {
        return sinceLastHeartbeatMs > 1000L * dieSecs;
    }

    static void check() {
        synchronized (lastCheckLock) {
            // 20 * 60 * 1000 is 1200000 ms. The timestamp is claimed under lastCheckLock, so
            // concurrent callers inside that window return at once.
            if (System.currentTimeMillis() - lastCheckTS.get() < 20 * 60 * 1000) {
                return;
            } else {
                lastCheckTS.set(System.currentTimeMillis());
            }
        }
        synchronized (checkLock) {
            try {
                long diff = System.currentTimeMillis() - YdbSqlHeartBeat.LAST_SUCCESS_HB_TS.get();
                // The logged diff comes from a separate clock read, so it can differ by a few
                // milliseconds from the value judged here.
                boolean die = isSqlDead(System.currentTimeMillis() - YdbSqlHeartBeat.LAST_SUCCESS_HB_TS.get(), UniqConfig.INSTANCE().SQLCheckDieSecs());
                LOG.info("servicecheck sql diff:" + diff + ",result:" + die);
                // 清理策略
                if (die) {
                    LOG.error(" servicecheck sql exit  diff:" + diff + ",result:" + die);
                    if (UniqConfig.INSTANCE().isCheckSqlMiss()) {
                        System.exit(0);
                    }

                } else {
                    LOG.error(" servicecheck sql succ  diff:" + diff + ",result:" + die);
                }
            } finally {
                lastCheckTS.set(System.currentTimeMillis());// 记录校验时间
            }
        }
    }

}
