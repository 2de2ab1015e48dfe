/*
 * Throttles a byte stream to a target rate in KB per second. The caller reports each read or write
 * through limitNextBytes, which adds the bytes to a running total. At most every 160 ms, or sooner
 * once 32 chunks pile up, whole chunks are turned into the time they should have taken at maxRate,
 * and the calling thread sleeps off any shortfall. The rate is recomputed from globalSpeed every
 * 10 s, when a status line is also printed to stdout.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.demo.bcp;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedLimit {

    private static Long KB = 1024L;

    // 每当达到CHUNK_LENGTH就发一包
    private final long CHUNK_LENGTH;
    // 32*CHUNK_LENGTH
    private final long CHUNK_LENGTH_MAX;

    //当前已发多少字节
    private long bytesWillBeSentOrReceive = 0;
    //上一发送时间
    private long lastPieceSentOrReceiveTick = System.nanoTime();
    // 最大速率
    private int maxRate = 1 * 1024;
    // 根据最大速率和CHUNK_LENGTH算出每个CHUNK所花的时间
    private long timeCostPerChunk;

    private AtomicInteger globalSpeed = null;
    final String logname;
    final int speedDefault;

    public SpeedLimit(long CHUNK_LENGTH, String logname, int speedDefault) {
        this.CHUNK_LENGTH = CHUNK_LENGTH;
        this.CHUNK_LENGTH_MAX = CHUNK_LENGTH * 32;
        // Provisional value for the 1024 KB/s default; setMaxRate below replaces it using
        // speedDefault. It is nanoseconds per chunk: 65536-byte chunks at 1024 KB/s give
        // 65536*10^9/1048576 = 62,500,000 ns. CHUNK_LENGTH must be positive and below about
        // 9.2*10^9 so the numerator fits in a long.
        timeCostPerChunk = CHUNK_LENGTH * 1000 * 1000 * 1000 / (maxRate * KB);
        this.logname = logname;
        this.speedDefault = speedDefault;
        // Always true here, since the field starts null.
        if (this.globalSpeed == null) {
            this.globalSpeed = new AtomicInteger(speedDefault);
        }
        setMaxRate(globalSpeed.get());
    }

    /**
     * 设置最大速率
     */
    public synchronized void setMaxRate(int maxRate) {
        this.setMaxRateNoSync(maxRate);
    }

    AtomicLong sleepTimes = new AtomicLong(0L);
    AtomicLong tooglesleepTimes = new AtomicLong(0L);
    AtomicLong chunksStat = new AtomicLong(0L);
    AtomicLong tooglechunksStat = new AtomicLong(0L);
    AtomicLong toogleIntervel = new AtomicLong(System.currentTimeMillis());

    /**
     * 设置最大速率
     */
    public void setMaxRateNoSync(int maxRate) {
        // 当maxRate小于等于0时 表示不受限制 不sleep
        this.maxRate = maxRate <= 0 ? 1000000000 : maxRate;
        // KB is a Long, so this multiplies in long arithmetic and does not overflow int. A maxRate
        // of 0 is treated as unlimited.
        timeCostPerChunk = CHUNK_LENGTH * 1000 * 1000 * 1000 / (this.maxRate * KB);
    }

    AtomicLong timechecks = new AtomicLong(0L);
    AtomicLong sleepIntervel = new AtomicLong(System.currentTimeMillis());
    AtomicLong logIntervel = new AtomicLong(System.currentTimeMillis());

    /**
     * 已读或者写len后调用该方法
     * 方法会根据速率进行sleep
     */
    public synchronized void limitNextBytes(int len) {
        bytesWillBeSentOrReceive += len;
        long curr = System.currentTimeMillis();
        // Skips the check for 160 ms after the last one unless 32 chunks are already buffered,
        // which bounds how often this method can sleep. The timestamp below is reset even when
        // less than one chunk is pending.
        if (curr - sleepIntervel.get() < 160 && bytesWillBeSentOrReceive < CHUNK_LENGTH_MAX) {
            return;
        }
        sleepIntervel.set(curr);
        if (bytesWillBeSentOrReceive > this.CHUNK_LENGTH) {
            timechecks.incrementAndGet();

            // 记录当前时间
            long now = System.nanoTime();

            // 计算出共发出了多少个CHUNK
            long chunkAlreadySent = bytesWillBeSentOrReceive / CHUNK_LENGTH;
            chunksStat.addAndGet(chunkAlreadySent);
            // 剩余不足一个CHUNK的字节数
            bytesWillBeSentOrReceive = bytesWillBeSentOrReceive % CHUNK_LENGTH;
            // 计划时间 -  实际时间
            long missedTime = timeCostPerChunk * chunkAlreadySent - (now - lastPieceSentOrReceiveTick);

            if (missedTime > 0) {
                sleepTimes.incrementAndGet();
                // The method is synchronized, so other threads calling it block for the whole
                // sleep. An interrupt ends the sleep early and sets the interrupt flag again.
                try {
                    Thread.sleep(missedTime / (1000 * 1000), (int) (missedTime % (1000 * 1000)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // Moves the reference point to when the sleep should end. When behind schedule it
            // resets to now, so a deficit is not carried forward as credit for a later burst.
            lastPieceSentOrReceiveTick = now + (missedTime > 0 ? missedTime : 0);
            if (curr - logIntervel.get() > 10000) {
                logIntervel.set(curr);

                // Once an hour the per-hour counters are added to the totals and cleared. This is
                // only checked inside the 10-second logging branch, so it waits for a logged
                // check.
                if (curr - toogleIntervel.get() > 60 * 60 * 1000) {
                    toogleIntervel.set(curr);
                    tooglesleepTimes.addAndGet(sleepTimes.get());
                    tooglechunksStat.addAndGet(chunksStat.get());
                    sleepTimes.set(0L);
                    chunksStat.set(0L);
                }

                setMaxRateNoSync(globalSpeed.get());
                if (missedTime > 0) {
                    System.out.println(logname + " limitNextBytes chk:" + timechecks.get() + ",sleep:" + sleepTimes.get() + "@" + tooglesleepTimes.get() + ",chunk:" + chunksStat.get() + "@" + tooglechunksStat.get() + ",speed:" + globalSpeed.get() + ",missedTime=" + missedTime / (1000 * 1000) + "," + (int) (missedTime % (1000 * 1000)) + ",len=" + len);
                } else {
                    System.out.println(logname + " limitNextBytes chk:" + timechecks.get() + ",sleep:" + sleepTimes.get() + "@" + tooglesleepTimes.get() + ",chunk:" + chunksStat.get() + "@" + tooglechunksStat.get() + ",speed:" + globalSpeed.get() + ",len=" + len);
                }
            }
        }
    }

    /**
     * Returns 0 for null or non-numeric input; passed to setMaxRate, 0 means unlimited.
     */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Throwable e) {
            return 0;
        }
    }
}
