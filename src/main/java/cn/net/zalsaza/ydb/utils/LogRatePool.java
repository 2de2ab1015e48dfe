/*
 * Hands out LogRate limiters from two fixed rings of 128 slots, filled lazily and reused round
 * robin. Callers landing on the same slot share one quota. With 128 slots, the 129th get() returns
 * the same limiter as the first.
 */
package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * this bean share many log rate
 * 
 *
 */
public class LogRatePool {

  private static Logger LOG = Logger.getLogger("zalsaza.LogRatePool");
  private static LogRate lograge[] = new LogRate[128];
  private static AtomicLong index = new AtomicLong(0);

  public synchronized static LogRate get() {
    LOG.info("get:"+index.get());
    // Math.abs keeps the slot non-negative.
    int i = (int) (Math.abs(index.incrementAndGet()) % lograge.length);
    LogRate a = lograge[i];
    if (a == null) {
      a = new LogRate(10);//每分钟10条
      lograge[i] = a;
    }
    return a;
  }

  
  private static LogRate check[] = new LogRate[128];
  private static AtomicLong indexCheck = new AtomicLong(0);

  public synchronized static LogRate getCheck() {
    LOG.info("getCheck:"+indexCheck.get());
    int i = (int) (Math.abs(indexCheck.incrementAndGet()) % check.length);
    LogRate a = check[i];
    if (a == null) {
      a = new LogRate(1);//每分钟1条
      check[i] = a;
    }
    return a;
  }
  
}
