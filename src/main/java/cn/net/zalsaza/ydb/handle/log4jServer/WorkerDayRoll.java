/*
 * Class initialization calls ServerLazyStart.start through the static start field.
 */
package cn.net.zalsaza.ydb.handle.log4jServer;

import org.apache.log4j.DailyRollingFileAppender;

public class WorkerDayRoll extends DailyRollingFileAppender {
  public static Object start = ServerLazyStart.start();
}
