/*
 * Plugs this package into the org.apache.ydb adapter hook. registerSpark installs a SparkAdapter
 * as the default through a static setter found by reflection. The hook's methods then delegate SQL
 * rewriting to SqlAdapter.parser, wrap statements as Adapter.HiveParentSqlInfo, and build
 * MdrillExecuteStatementOperation instances, storing each call's Spark version in SPARK_VERSION.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hive.service.cli.SessionHandle;
import org.apache.hive.service.cli.operation.ExecuteStatementOperation;
import org.apache.hive.service.cli.session.HiveSession;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.ydb.MdrillInfoBase;
import org.apache.ydb.YdbSqlAdapterInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkAdapter  implements YdbSqlAdapterInterface{
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.SparkAdapter");
  @Override
  public String Adapter(String sql) {
    return SqlAdapter.parser(sql);
  }

  @Override
  public MdrillInfoBase AdapterMdrill(String sql, String version) {
    // String.valueOf turns a null version into the text "null" rather than storing null.
    SPARK_VERSION.set(String.valueOf(version));
    return new Adapter.HiveParentSqlInfo(sql, version);
  }

	public static AtomicReference<String> SPARK_VERSION = new AtomicReference<String>("");
  @Override
  public ExecuteStatementOperation MdrillExecuteStatementOperation(
      MdrillInfoBase hiveParentSql, HiveSession parentSession,
      String sql, Map<String, String> confOverlay, boolean runInBackground,
      String sparkVersion, HiveContext hiveContext,
      Map<SessionHandle, String> sessionToActivePool) {
    SPARK_VERSION.set(String.valueOf(sparkVersion));
    // The cast runs outside the try, so only failures while constructing the operation are logged
    // and turned into a null return.
    Adapter.HiveParentSqlInfo hiveParentSql2 = (Adapter.HiveParentSqlInfo)hiveParentSql;
    try{
      return new MdrillExecuteStatementOperation(hiveParentSql2,
              parentSession, confOverlay,
              runInBackground,
              hiveContext, sessionToActivePool);
    }catch(Throwable e){
    	LOG.error("MdrillExecuteStatementOperation", e);
    	return null;
    }
  }
	public static AtomicBoolean hasInit = new AtomicBoolean(false);
	public static Object LOCK_INIT = new Object();
	public static void registerSpark(){
    // hasInit is set in finally, so registration is attempted at most once even when the
    // reflective call fails; the lock stops concurrent callers from both attempting it.
    synchronized (LOCK_INIT) {
      try{
          if(!hasInit.get()){
            try {
              Class.forName("org.apache.ydb.YdbSqlAdapter").getMethod("setDefadapter",YdbSqlAdapterInterface.class).invoke(null, new SparkAdapter());
            } catch (Throwable e) {
              LOG.warn("class for name error ",e);
            }
          }
      }finally{
    	  hasInit.set(true);
      } 
    }
	}
}
