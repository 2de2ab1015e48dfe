package org.apache.ydb;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.hive.service.cli.operation.ExecuteStatementOperation;
import org.apache.hive.service.cli.operation.OperationManager;
import org.apache.hive.service.cli.session.HiveSession;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.hive.thriftserver.server.SparkSQLOperationManager;

import scala.collection.JavaConversions;

/**
 * Stand-in for the maker's patched Spark thrift server: the stock operation manager, except that each
 * statement goes to the registered adapter first. A statement the adapter takes over runs in the operation
 * it makes; any other runs in Spark as the adapter rewrote it.
 */
public class YdbSqlOperationManager extends SparkSQLOperationManager {
	public YdbSqlOperationManager() throws ReflectiveOperationException {
		// the stock class reads its super class's map by reflection, which from a subclass finds its own field
		Field own = SparkSQLOperationManager.class.getDeclaredField("handleToOperation");
		Field base = OperationManager.class.getDeclaredField("handleToOperation");
		own.setAccessible(true);
		base.setAccessible(true);
		own.set(this, base.get(this));
	}

	@Override
	public synchronized ExecuteStatementOperation newExecuteStatementOperation(HiveSession parentSession,
			String statement, Map<String, String> confOverlay, boolean async) {
		YdbSqlAdapterInterface adapter = YdbSqlAdapter.getDefadapter();
		if (adapter == null) {
			return super.newExecuteStatementOperation(parentSession, statement, confOverlay, async);
		}
		HiveContext hc = sessionToContexts().apply(parentSession.getSessionHandle());
		String version = hc.sparkContext().version();
		MdrillInfoBase info = adapter.AdapterMdrill(statement, version);
		if (info != null) {
			ExecuteStatementOperation op = adapter.MdrillExecuteStatementOperation(info, parentSession, statement,
					confOverlay, async && hc.hiveThriftServerAsync(), version, hc,
					JavaConversions.mutableMapAsJavaMap(sessionToActivePool()));
			if (op != null) {
				handleToOperation().put(op.getHandle(), op);
				return op;
			}
		}
		return super.newExecuteStatementOperation(parentSession, adapter.Adapter(statement), confOverlay, async);
	}
}
