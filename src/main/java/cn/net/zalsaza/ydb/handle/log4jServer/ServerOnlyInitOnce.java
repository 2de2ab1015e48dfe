/*
 * Runs a one-time setup that fetches a Hadoop Configuration from a static method found by
 * reflection. It hands that Configuration to HadoopUtil.grabConfiguration with the single path "."
 * and logs any failure.
 */
package cn.net.zalsaza.ydb.handle.log4jServer;

import cn.net.zalsaza.ydb.utils.HadoopUtil;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class ServerOnlyInitOnce {
  private static Logger LOG = Logger.getLogger("zalsaza.ServerOnlyInitOnce");
  public static AtomicBoolean hasInit = new AtomicBoolean(false);

  public static synchronized void init() {
    if (hasInit.get())
      return;
    // The flag is set before the attempt, so a failed setup is not retried on later calls.
    hasInit.set(true);
    try {
      Method method = Class.forName("org.apache.spark.ydb.YdbSerializa").getMethod("getDefualKey");
      Configuration conf = (Configuration) method.invoke(null);

      HadoopUtil.grabConfiguration(new String[] { "." }, conf);

    } catch (Throwable e) {
      LOG.error("getDefualKey", e);
    }
  }

}
