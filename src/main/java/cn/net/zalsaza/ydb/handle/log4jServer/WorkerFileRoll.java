/*
 * Class initialization calls ServerLazyStart.start through the static start field.
 */
package cn.net.zalsaza.ydb.handle.log4jServer;

import org.apache.log4j.RollingFileAppender;

public class WorkerFileRoll extends RollingFileAppender {
  public static Object start = ServerLazyStart.start();
}
