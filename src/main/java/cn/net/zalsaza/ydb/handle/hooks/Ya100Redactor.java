/*
 * Logs each query at info level as received, then returns whatever the parent Redactor produces
 * from it. setConf only passes the configuration up to the parent.
 */
package cn.net.zalsaza.ydb.handle.hooks;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.hooks.Redactor;
import org.apache.log4j.Logger;

public class Ya100Redactor extends Redactor {

  private static Logger LOG = Logger.getLogger("zalsaza.Redactor");

  @Override
  public void setConf(Configuration configuration) {
    super.setConf(configuration);

  }

  @Override
  public String redactQuery(String query) {
    LOG.info(" hooks Ya100Redactor  redactQuery: " + query);
    return super.redactQuery(query);
  }

}
