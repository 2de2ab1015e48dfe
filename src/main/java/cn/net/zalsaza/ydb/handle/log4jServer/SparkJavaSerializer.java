/*
 * Class initialization calls ServerLazyStart.start through the static start field.
 */
package cn.net.zalsaza.ydb.handle.log4jServer;

import org.apache.spark.serializer.JavaSerializer;

public class SparkJavaSerializer extends JavaSerializer {
  public static Object start = ServerLazyStart.start();
}
