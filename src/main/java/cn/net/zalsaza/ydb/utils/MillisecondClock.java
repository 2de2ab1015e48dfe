/*
 * A cached clock: a daemon thread refreshes a volatile timestamp every rate ms, 50 for CLOCK.
 * now() can therefore lag real time by about that much.
 */
package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.atomic.AtomicLong;

public class MillisecondClock {

  long rate = 0l;
  volatile long now = 0l;
  public static AtomicLong sleepTimes = new AtomicLong(0);

  Thread thr;

  private MillisecondClock(long rate) {
    this.rate = rate;
    this.now = System.currentTimeMillis();
    this.start();
  }

  private void start() {
    thr = new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            Thread.sleep(rate);
          } catch (InterruptedException e) {

          }
          // Counts refreshes; interrupts are ignored and the loop goes on.
          sleepTimes.incrementAndGet();
          MillisecondClock.this.now = System.currentTimeMillis();
        }
      }
    });
    thr.setDaemon(true);
    thr.start();
  }

  public long now() {
    return now;
  }

  public final static MillisecondClock CLOCK = new MillisecondClock(50);
}
