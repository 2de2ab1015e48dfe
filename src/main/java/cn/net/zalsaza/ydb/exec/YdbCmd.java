package cn.net.zalsaza.ydb.exec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Command line SQL over JDBC: YdbCmd jdbcUri user [password] -c sql [-c sql ...]. Runs each
 * statement in turn and prints the rows a statement gives, tab separated; the first failing
 * statement ends the run with its exception.
 */
public class YdbCmd {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: YdbCmd jdbcUri user [password] -c sql [-c sql ...]");
			return;
		}
		String uri = args[0];
		String user = args[1];
		int i = 2;
		String password = "";
		if (i < args.length && !args[i].equals("-c")) {
			password = args[i++];
		}
		Class.forName("org.apache.hive.jdbc.HiveDriver");
		Connection con = DriverManager.getConnection(uri, user, password);
		try {
			Statement stmt = con.createStatement();
			for (; i + 1 < args.length; i += 2) {
				if (!args[i].equals("-c")) {
					throw new IllegalArgumentException("expected -c at " + args[i]);
				}
				System.out.println("sql:" + args[i + 1]);
				long ts = System.currentTimeMillis();
				if (stmt.execute(args[i + 1])) {
					print(stmt.getResultSet());
				}
				System.out.println("timetaken:" + (System.currentTimeMillis() - ts) + "ms");
			}
			stmt.close();
		} finally {
			con.close();
		}
	}

	static void print(ResultSet rs) throws Exception {
		ResultSetMetaData meta = rs.getMetaData();
		int n = meta.getColumnCount();
		StringBuilder head = new StringBuilder();
		for (int c = 1; c <= n; c++) {
			head.append(c > 1 ? "\t" : "").append(meta.getColumnName(c));
		}
		System.out.println(head);
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int c = 1; c <= n; c++) {
				row.append(c > 1 ? "\t" : "").append(rs.getString(c));
			}
			System.out.println(row);
		}
		rs.close();
	}
}
