package cn.net.zalsaza.ydb.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Limits how many log lines pass; once the quota is used up it is
 * restored at most once every secs seconds.
 */
public class LogRate {

  public int times;
  RefreshCheck check = null;
  AtomicLong jsonLeft = new AtomicLong(1);
  int secs = 60;

  public LogRate(int times) {
    this.times = times;
    jsonLeft.set(times);
  }

  public LogRate(int times,int secs) {
    this.secs = secs;
    this.times = times;
    jsonLeft.set(times);
  }
  
  /**
   * @return true while the quota is not used up
   */
  public boolean allowlog() {

    // The count runs from times down to 0, so times calls pass before the first refusal. The
    // first refused call only creates the checker; a later one resets the count.
    if (jsonLeft.get() <= 0) {
      //如果<=0  每secs 重置一次数
      if(check == null ){
        check = new RefreshCheck(secs);
      }
      else if(check.check()){
          jsonLeft.set(times);
      }
      return false;
    } else {
      jsonLeft.decrementAndGet();
      return true;
    }
  }
}
