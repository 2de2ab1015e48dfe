/*
 * Callable run on the submit service that executes one query through SparkSqlExecutor. Whether it
 * succeeds or throws, it removes its request id from the pending map SparkSqlServlet checks
 * against its limit.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONObject;

import java.util.concurrent.Callable;

class SparkSqlTask implements Callable {
	final boolean oldApi;
	final String sql;
	final long startTime;
	final long requestId;
	final SparkSqlServlet outer;

	SparkSqlTask(SparkSqlServlet outer, boolean oldApi, String sql,
			long startTime, long requestId) {
		this.outer = outer;
		this.oldApi = oldApi;
		this.sql = sql;
		this.startTime = startTime;
		this.requestId = requestId;
	}

	/**
	 * Throwables are logged and rethrown wrapped in an Exception, so the failure surfaces when the
	 * future is read.
	 */
	public JSONObject runQuery() throws Exception {
		try {
			return SparkSqlExecutor.executeSql(oldApi, sql, startTime);
		} catch (Throwable e) {
			SparkSqlServlet.logger.error("sparkSql  timetake " + sql, e);
			throw new Exception(e);
		} finally {
			// the request is no longer pending once it has run
			LinkQueueRegistry.getInstance().requests
					.remove((Long) requestId);
		}
	}

	@Override
	public Object call() throws Exception {
		return runQuery();
	}
}
