/*
 * Logs the command at info level in preAnalyze and hands back the same AST, so analysis proceeds
 * on the tree as parsed. postAnalyze leaves the root task list as it is.
 */
package cn.net.zalsaza.ydb.handle.hooks;

import java.io.Serializable;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.Task;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveSemanticAnalyzerHook;
import org.apache.hadoop.hive.ql.parse.HiveSemanticAnalyzerHookContext;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.log4j.Logger;

public class Ya100SemanticAnalyzerHook implements HiveSemanticAnalyzerHook {

  private static Logger LOG = Logger.getLogger("zalsaza.Ya100SemanticAnalyzerHook");

  @Override
  public ASTNode preAnalyze(HiveSemanticAnalyzerHookContext context, ASTNode ast) throws SemanticException {
    LOG.info(" hooks Ya100Redactor  redactQuery: " + context.getCommand());
    // Returning the given node keeps the parsed tree; any other node returned here would be the
    // one Hive goes on to analyze.
    return ast;
  }

  @Override
  public void postAnalyze(HiveSemanticAnalyzerHookContext context, List<Task<? extends Serializable>> rootTasks) throws SemanticException {

  }

}
