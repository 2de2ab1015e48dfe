/*
 * Logs the session user at info level when HiveServer2 runs this hook for a session. The context
 * is only read, and no HiveSQLException is raised.
 */
package cn.net.zalsaza.ydb.handle.hooks;

import org.apache.hive.service.cli.HiveSQLException;
import org.apache.hive.service.cli.session.HiveSessionHook;
import org.apache.hive.service.cli.session.HiveSessionHookContext;
import org.apache.log4j.Logger;

public class Ya100SessionHook implements HiveSessionHook {

  private static Logger LOG = Logger.getLogger("zalsaza.HiveSessionHook");

  @Override
  public void run(HiveSessionHookContext hiveSessionHookContext) throws HiveSQLException {

    LOG.info(" hooks Ya100SessionHook  run: " + hiveSessionHookContext.getSessionUser());

  }

}
