package cn.net.zalsaza.ydb.handle.smallfile;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Puts a fresh minute key into the sync cache. When that key expires, SmallFile.sync() runs again.
 */
final class SmallFile$1 extends NamedThreadPool.RunWithName {
    AtomicLong ts = new AtomicLong(-1);

    @Override
    public long getStartTs() {
        // Until run() starts, now is reported as the start time, so a queued task never counts as
        // long-running.
        return ts.get() > 0 ? ts.get() : MillisecondClock.CLOCK.now();
    }

    @Override
    public void run() {
        ts.set(MillisecondClock.CLOCK.now());
        String dataTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(MillisecondClock.CLOCK.now()));
        SmallFile$Lazy.LAZY().sync.put(dataTime, String.valueOf(SmallFile.times.incrementAndGet()));
    }

    @Override
    public int timetout() {
        // 3 * 24 * 60 * 60 = 259200 seconds.
        return 3 * 24 * 60 * 60; //3天
    }

    @Override
    public String debugmsg() {
        return "smallfile";
    }
}
