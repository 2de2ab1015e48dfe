/*
 * Logs each Hive command at info level twice, once in preDriverRun before the driver runs it and
 * once in postDriverRun afterwards. Neither call changes the command.
 */
package cn.net.zalsaza.ydb.handle.hooks;

import org.apache.hadoop.hive.ql.HiveDriverRunHook;
import org.apache.hadoop.hive.ql.HiveDriverRunHookContext;
import org.apache.log4j.Logger;

public class Ya100DriverRunHook implements HiveDriverRunHook {

  /**
   * Prints the first token of a sample query. The string is trimmed, split on runs of whitespace
   * and index 0 is taken, so this prints select.
   */
  public static void main(String[] args) {
    System.out.println("select * from spark_ya100 where ydb_sex='女' limit 10".trim().split("\\s+")[0]);
  }

  private static Logger LOG = Logger.getLogger("zalsaza.Ya100DriverRunHook");

  @Override
  public void preDriverRun(HiveDriverRunHookContext context) throws Exception {
    LOG.info(" hooks Ya100DriverRunHook preDriverRun: " + context.getCommand());

  }

  @Override
  public void postDriverRun(HiveDriverRunHookContext context) throws Exception {
    LOG.info(" hooks Ya100DriverRunHook postDriverRun: " + context.getCommand());
  }

}
