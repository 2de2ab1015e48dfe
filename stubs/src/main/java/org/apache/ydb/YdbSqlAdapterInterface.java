package org.apache.ydb;

import java.util.Map;

import org.apache.hive.service.cli.SessionHandle;
import org.apache.hive.service.cli.operation.ExecuteStatementOperation;
import org.apache.hive.service.cli.session.HiveSession;
import org.apache.spark.sql.hive.HiveContext;

/**
 * Stand-in for the maker's patched Spark thrift server: the adapter that the server asks for each
 * statement (see YdbSqlOperationManager).
 */
public interface YdbSqlAdapterInterface {
	/** Rewrites a statement that the stock server then runs in Spark. */
	String Adapter(String sql);

	/** Says whether and how the adapter takes over the statement; null leaves it to Spark. */
	MdrillInfoBase AdapterMdrill(String sql, String version);

	/** Makes the operation that runs a statement AdapterMdrill took over; null leaves it to Spark. */
	ExecuteStatementOperation MdrillExecuteStatementOperation(MdrillInfoBase info, HiveSession parentSession,
			String sql, Map<String, String> confOverlay, boolean runInBackground, String sparkVersion,
			HiveContext hiveContext, Map<SessionHandle, String> sessionToActivePool);
}
