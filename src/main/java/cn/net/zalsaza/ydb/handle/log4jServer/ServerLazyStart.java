package cn.net.zalsaza.ydb.handle.log4jServer;

import cn.net.valmedor.RecordReaderInitializer;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

public class ServerLazyStart {

  static Logger LOG = Logger.getLogger("zalsaza.ServerLazyStart");

  private static Object LOCKSTART = new Object();
  private static boolean hasstart = false;

  /**
   * Only the first call runs the one-time init and starts the thread; later calls return at once.
   * Every call returns null.
   */
  public static Object start() {
    synchronized (LOCKSTART) {
      if (hasstart)
        return null;
      hasstart = true;
      ServerOnlyInitOnce.init();
      Thread temp = new Thread(new Runnable() {

        @Override
        public void run() {
          LOG.info("WorkerStart 300secs delay begin ");

          // polls up to 30 times; leaves without the end log once ready. A worker no record
          // reader has started yet is started here, from the ydb config.
          for (int i = 0; i < 30; i++) {
            try {
              // Thirty waits of 90 s allow at most 2700 s before the end log is written.
              Thread.sleep(90 * 1000l);
            } catch (InterruptedException e) {
            }
            if (RecordReaderInitializer.isReady())
              return;
            try {
              RecordReaderInitializer.init(new JobConf());
            } catch (Throwable e) {
              LOG.error("WorkerStart", e);
            }
          }
          LOG.info("WorkerStart  end ");
        }

      }, "WorkerStart");
      temp.setPriority(Thread.MAX_PRIORITY);
      temp.start();
      return null;
    }
  }
}
