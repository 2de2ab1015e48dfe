/*
 * Logs the hook type from the HookContext at info level each time Hive invokes this execution
 * hook, and changes nothing in the context.
 */
package cn.net.zalsaza.ydb.handle.hooks;

import org.apache.hadoop.hive.ql.hooks.ExecuteWithHookContext;
import org.apache.hadoop.hive.ql.hooks.HookContext;
import org.apache.log4j.Logger;

public class Ya100ExecuteWithHookContext implements ExecuteWithHookContext {

  private static Logger LOG = Logger.getLogger("zalsaza.Ya100ExecuteWithHookContext");

  @Override
  public void run(HookContext context) throws Exception {

    LOG.info(" hooks Ya100ExecuteWithHookContext run: " + context.getHookType());

  }

}
