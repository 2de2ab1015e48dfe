/*
 * Runs a SQL query over a new Hive JDBC connection and returns its rows as JSON. The connection
 * string, user and password come from UniqConfig, with a localhost:10000 default. The public
 * overloads all lead into the private five-argument method, which optionally runs setup
 * statements, runs the query and maps every row to an object of column name to string value. It
 * wraps the rows either as a result object with code 0 or, for the old API, as {"oldapi": rows}.
 * Failures are reported to the heartbeat exception log and returned as a code 500 object rather
 * than thrown.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class SparkSqlExecutor {
	private static Logger logger = Logger.getLogger("zalsaza.SparkSqlServlet");

	public static JSONObject executeSql(String sparkSql) {
		return executeSql(false, sparkSql, System.currentTimeMillis());
	}

	public static JSONObject executeSql(boolean oldApi, String sparkSql,
			long startTime) {
		return executeSql(oldApi, null, sparkSql, startTime);
	}

	public static JSONObject executeSql(boolean oldApi, String sparkSql,
			long startTime, String nullValue) {
		return executeSql(oldApi, null, sparkSql, startTime, nullValue);
	}

	public static JSONObject executeSql(boolean oldApi, String[] opts,
			String sparkSql, long startTime) {
		return executeSql(oldApi, opts, sparkSql, startTime, null);
	}

	/**
	 * nullValue replaces SQL NULL values. Every public overload except the one that takes it
	 * passes null here.
	 */
	private static JSONObject executeSql(boolean oldApi, String[] opts,
			String sparkSql, long startTime, String nullValue) {

		try {
			Class.forName("org.apache.hive.jdbc.HiveDriver");

			int port = UniqConfig.INSTANCE().getInt(
					"hive.server2.thrift.port", 10000);
			String host = UniqConfig.INSTANCE().getString(
					"hive.server2.thrift.bind.host", "localhost");
			String connectStr = UniqConfig.INSTANCE().getString(
					"ydb.ya100.hb.connstr",
					"jdbc:hive2://" + host + ":" + port + "/default");

			String user = UniqConfig.INSTANCE().getString(
					"ydb.ya100.hb.connuser",
					YdbSqlHeartBeat.getSystemUser());
			String password = UniqConfig.INSTANCE().getString(
					"ydb.ya100.hb.connpwd", "");

			final JSONArray sparkSqlArr = new JSONArray();

			Connection con = DriverManager.getConnection(connectStr, user,
					password);
			try {

			Statement stmt = con.createStatement();
			try {
			if (opts != null) {
				for (String set : opts) {
					stmt.execute(set);
				}
			}

			ResultSet res = null;
			if (oldApi) {
				// Old-API input is split on ";" and each piece runs in order on the same
				// statement, but only the last result set is read. String.split drops trailing
				// empty pieces, so "a;b;" runs a and then b.
				String[] sqls = sparkSql.split(";");

				for (int i = 0, n = sqls.length - 1; i < n; i++) {
					res = stmt.executeQuery(sqls[i]);
				}
				res = stmt.executeQuery(sqls[sqls.length - 1]);
			} else {
				// Trailing semicolons and spaces are stripped, so "select 1 ; ;" runs as "select
				// 1".
				res = stmt
						.executeQuery(sparkSql.trim().replaceAll("[; ]+$", ""));
			}
			ResultSetMetaData meta = res.getMetaData();
			int offset = meta.getColumnCount();
			while (res.next()) {
				JSONObject jobj = new JSONObject();
				for (int i = 1; i <= offset; i++) {
					String result = res.getString(i);
					if (result == null)
						result = nullValue;
					jobj.put(meta.getColumnName(i), result);
				}
				sparkSqlArr.put(jobj);
			}
			res.close();
			} finally {
				// Statement and connection are closed in nested finally blocks, so the connection
				// is closed even when the query throws.
				stmt.close();
			}
			} finally {
				con.close();
			}

			long tm_end = System.currentTimeMillis();
			logger.info("sparkSql  timetake :" + (tm_end - startTime)
					+ ",setEnv" + (opts == null ? "" : Arrays.toString(opts))
					+ ",sparksql:" + sparkSql);

			JSONObject ctxt = new JSONObject();
			ctxt.put("code", 0);
			ctxt.put("requestid", 0);
			ctxt.put("msg", "success");
			// timetaken counts from the caller's startTime, so it includes any time spent before
			// this method ran.
			ctxt.put("timetaken", tm_end - startTime);
			ctxt.put("list", sparkSqlArr);
			ctxt.put("testsplit", "");
			if (oldApi) {
				JSONObject oldv = new JSONObject();
				oldv.put("oldapi", sparkSqlArr);
				return oldv;
			} else
				return ctxt;
		} catch (Throwable e) {
			HeartBeatRunTimeSqlWarnExceptions.reportException("SparkSqlExecute",
					sparkSql + "," + StormUtils.getLineInfo(e));
			logger.error("sparkSql  timetake " + sparkSql, e);

			JSONObject ctxt = new JSONObject();
			ctxt.put("code", 500);
			ctxt.put("requestid", 0);
			ctxt.put("msg", StormUtils.stringify_error(e));
			ctxt.put("timetaken", 0);
			ctxt.put("list", new ArrayList());
			ctxt.put(
					"testsplit",
					"<br><br><br><br><hr>####################################################################<hr><hr><hr><br><br>\r\n");

			if (oldApi) {
				// For the old API the error object is wrapped in an array under "oldapi", matching
				// the shape of a successful old-API result.
				JSONArray oldc = new JSONArray();
				oldc.put(ctxt);
				JSONObject oldv = new JSONObject();
				oldv.put("oldapi", oldc);
				return oldv;
			} else
				return ctxt;
		}
	}
}
