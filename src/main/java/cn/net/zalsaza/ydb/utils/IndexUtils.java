/*
 * Declares only a private encoding-name constant and a logger.
 */
package cn.net.zalsaza.ydb.utils;

import org.apache.log4j.Logger;

public class IndexUtils {

  private static final String ENCODE_NAME = "UTF-8";
  private static Logger LOG = Logger.getLogger("zalsaza.IndexUtils");
}
