/*
 * Keeps one process-wide pair of LogRate objects, one for errors and one for info. Both are built
 * with the same arguments (6, 10).
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.LogRate;

public class LogRateHolder {
    LogRate errorRate;
    LogRate infoRate;

    public LogRateHolder() {
        this.errorRate = new LogRate(6, 10);
        this.infoRate = new LogRate(6, 10);
    }

    private static Object lock = new Object();
    private static LogRateHolder instance = null;

    /**
     * Creates the holder lazily on the first call. The check and creation both run under a static
     * lock, so concurrent first calls share one instance.
     */
    public static LogRateHolder getInstance() {
        synchronized (lock) {
            if (instance == null)
                instance = new LogRateHolder();
            return instance;
        }

    }
}
