package org.apache.ydb;

import java.lang.reflect.Field;

import org.apache.hive.service.cli.CLIService;
import org.apache.hive.service.cli.session.SessionManager;
import org.apache.hive.service.server.HiveServer2;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2$;

/**
 * Stand-in for the maker's patched Spark thrift server. It starts the stock HiveThriftServer2 of Spark 1.6
 * on a HiveContext, as HiveThriftServer2.startWithContext does, with one change: its operation manager is a
 * YdbSqlOperationManager, which asks the adapter registered through setDefadapter for each statement.
 */
public class YdbSqlAdapter {
	private static volatile YdbSqlAdapterInterface defadapter;

	public static void setDefadapter(YdbSqlAdapterInterface adapter) {
		defadapter = adapter;
	}

	public static YdbSqlAdapterInterface getDefadapter() {
		return defadapter;
	}

	/** Starts the thrift server on the context's hive conf (hive.server2.thrift.bind.host / port). */
	public static HiveThriftServer2 startWithContext(HiveContext hc) throws Exception {
		HiveThriftServer2 server = new HiveThriftServer2(hc);
		server.init(hc.hiveconf());
		CLIService cli = (CLIService) field(HiveServer2.class, "cliService").get(server);
		SessionManager sessions = cli.getSessionManager();
		YdbSqlOperationManager manager = new YdbSqlOperationManager();
		manager.init(hc.hiveconf());
		manager.start();
		field(SessionManager.class, "operationManager").set(sessions, manager);
		field(sessions.getClass(), "sparkSqlOperationManager").set(sessions, manager);
		server.start();
		HiveThriftServer2.HiveThriftServer2Listener listener = new HiveThriftServer2.HiveThriftServer2Listener(server, hc.conf());
		HiveThriftServer2$.MODULE$.listener_$eq(listener);
		hc.sparkContext().addSparkListener(listener);
		return server;
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
