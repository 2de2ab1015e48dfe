/*
 * Class initialization calls ServerLazyStart.start through the static start field.
 */
package cn.net.zalsaza.ydb.handle.log4jServer;

import org.apache.spark.metrics.source.JvmSource;

public class WorkerJvmSource extends JvmSource {
  public static Object start = ServerLazyStart.start();
}
