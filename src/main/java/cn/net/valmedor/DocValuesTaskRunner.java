/*
 * Runs a task on a shared two-thread pool and blocks the caller until it completes. getInstance
 * hands out one process-wide runner. runSync first asks currentPool for the pool, which calls
 * getAutoFinalizePool(true) whenever the refresh check fires. It then wraps the task in a
 * RunnableCallable, submits it and polls every ten seconds until the future comes back.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.RefreshCheck;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public  final   class DocValuesTaskRunner {


    public AutoShutdownPool pool = NamedThreadPool.createWithNameHigh_PoolFix(2, "YdbDocValues_single_threads");
    /**
     * The configured interval is floored at 1, so a config value of 0 or below gives a refresh
     * check built with 1.
     */
    public RefreshCheck refreshCheck = new RefreshCheck( Math.max(UniqConfig.INSTANCE().YdbDocvaluesThreadLocalClean(),1L));
    private   AtomicLong counter= new AtomicLong(0L);
    private Object lock= new Object();
    /**
     * Holding lock means concurrent callers go through the refresh check one at a time, and each
     * refresh is logged with the next number from counter.
     */
    private AutoShutdownPool currentPool(){
        synchronized(lock) {
            if (refreshCheck.check()) {
                long  num = counter.incrementAndGet();
                YMatchNullDocsQuery.logger.info("YMatchNullDocsQuery_" + num);
                pool.getAutoFinalizePool(true);
            }
            return pool;
        }
    }

    public  void runSync(Runnable task){

        YdbTimeoutSubmitService taskpool=new YdbTimeoutSubmitService(currentPool());
        Set<Future> pendingfuture = new HashSet<>();
        // The submission carries the limit 604800 (60*60*24*7) and a single future, which the loop
        // below waits for.
        pendingfuture.add(taskpool.submitydb("YMatchNullDocsQuery",  60*60*24*7, new RunnableCallable(this,task)));
        // A null poll only means ten seconds passed without completion, and poll errors are logged
        // and retried, so the loop ends only once the submitted future is returned.
        while (pendingfuture.size()>0) {
            try {
                Future t = taskpool.poll(10L, TimeUnit.SECONDS);
                if (t != null) {
                    pendingfuture.remove(t);
                }
            } catch (Throwable er) {
                YMatchNullDocsQuery.logger.error("processSyncRam pending err:", er);
            }
        }

    }


    private static Object INSTANCE_LOCK = new Object();
    private static DocValuesTaskRunner instance = null;

    /**
     * Lazy creation under INSTANCE_LOCK yields one runner, so every caller shares its pool,
     * refresh check and counter.
     */
    public static final DocValuesTaskRunner getInstance() {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new DocValuesTaskRunner();
            }
            return instance;
        }

    }
}
