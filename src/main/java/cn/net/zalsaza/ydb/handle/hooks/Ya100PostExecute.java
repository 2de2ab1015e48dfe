/*
 * Implements Hive's PostExecute callback, which receives the session, the read and write entities,
 * the lineage information and the user after execution. The run body does nothing with them and
 * returns without throwing.
 */
package cn.net.zalsaza.ydb.handle.hooks;

import java.util.Set;

import org.apache.hadoop.hive.ql.hooks.LineageInfo;
import org.apache.hadoop.hive.ql.hooks.PostExecute;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.hooks.WriteEntity;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class Ya100PostExecute implements PostExecute {

  private static Logger LOG = Logger.getLogger("zalsaza.PostExecute");

  @Override
  public void run(SessionState sess, Set<ReadEntity> inputs, Set<WriteEntity> outputs, LineageInfo lInfo, UserGroupInformation ugi) throws Exception {

  }

}
