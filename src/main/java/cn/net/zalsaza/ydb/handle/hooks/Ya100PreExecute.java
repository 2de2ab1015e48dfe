/*
 * Logs the session's current command at info level when Hive calls this PreExecute hook. Of its
 * arguments, only the session's command is read, and nothing is returned or altered.
 */
package cn.net.zalsaza.ydb.handle.hooks;

import java.util.Set;

import org.apache.hadoop.hive.ql.hooks.PreExecute;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.hooks.WriteEntity;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class Ya100PreExecute implements PreExecute {

  private static Logger LOG = Logger.getLogger("zalsaza.PreExecute");

  @Override
  public void run(SessionState sess, Set<ReadEntity> inputs, Set<WriteEntity> outputs, UserGroupInformation ugi) throws Exception {

    LOG.info(" hooks Ya100PreExecute  run: " + sess.getCmd());

  }

}
