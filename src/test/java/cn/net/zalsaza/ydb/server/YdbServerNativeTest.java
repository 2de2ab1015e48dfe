/*
 * Starts the whole server once for the class and sends ydb statements through one Hive JDBC
 * connection on port 10010. Each test checks either what comes back or, for statements the server
 * turns into a native query, that the refusal reached the statement operation's log. A log4j
 * appender fills the shared LOGGED list, and refusedNatively scans it for one message holding both
 * a piece of the rewritten query and the refusal code. Each test makes its own table through open,
 * but all tests share the one connection and the one log list, which is never cleared.
 */
package cn.net.zalsaza.ydb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's start, then the ydb statements over JDBC: each is rewritten to its native form and
 * answered natively, or reaches the native query, which the licence gate refuses (code 335).
 */
public class YdbServerNativeTest {
	/**
	 * Opened in start once the server is up and closed in close; every test's statements run on
	 * it.
	 */
	static Connection conn;
	/** What the statement operation logs: a refused native query shows there as ydb_335. */
	static final List<String> LOGGED = new ArrayList<String>();

	@BeforeClass
	public static void start() throws Exception {
		// the shipped config and hive-site put their data under ${user.dir}/data
		System.setProperty("user.dir", Files.createTempDirectory("ydbnative").toString());
		// The appender is attached before the server starts, so refusals from every test are
		// captured; it keeps only the message text, not the level or the throwable.
		Logger.getLogger("zalsaza.MdrillExecuteStatementOperation").addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent e) {
				// Log events come from server threads while a test may be reading the list, so
				// both sides lock LOGGED.
				synchronized (LOGGED) {
					// String.valueOf turns a null message into the text null instead of throwing.
					LOGGED.add(String.valueOf(e.getMessage()));
				}
			}

			@Override
			public boolean requiresLayout() {
				// Only getMessage is read, so no layout is needed.
				return false;
			}

			@Override
			public void close() {
			}
		});
		// Must come before getConnection, because the JDBC URL points at the port the server
		// opens.
		YdbServer.start();
		conn = DriverManager.getConnection("jdbc:hive2://127.0.0.1:10010/default", "root", "");
	}

	@AfterClass
	public static void close() throws SQLException {
		conn.close();
	}

	/**
	 * Creates a ydb table with three columns and returns the statement that made it, which the
	 * caller closes through try-with-resources. Table names differ per test because the server
	 * state is shared by the whole class.
	 */
	static Statement open(String table) throws SQLException {
		Statement s = conn.createStatement();
		s.execute("create ydbtable " + table + "(a string, b long, c double)");
		return s;
	}

	/**
	 * Reads every row, joining the first cols columns with single spaces; a SQL NULL shows as the
	 * text null through getString. For desc with cols 2, a row reads like "a string".
	 */
	static List<String> rows(Statement s, String sql, int cols) throws SQLException {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = s.executeQuery(sql);
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= cols; i++) {
				row.append(i > 1 ? " " : "").append(rs.getString(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/** The statement fails over JDBC; returns its message. */
	static String fails(Statement s, String sql) {
		try {
			s.execute(sql);
			// fail throws an AssertionError, which is not a SQLException, so the catch below
			// doesn't swallow it; the return only satisfies the compiler.
			fail(sql + " must fail");
			return null;
		} catch (SQLException e) {
			return e.getMessage();
		}
	}

	/** The native query the statement became was refused by the licence gate. */
	static void refusedNatively(String nativeSqlPart) {
		synchronized (LOGGED) {
			for (String m : LOGGED) {
				// All three must hold on the same message: the exception prefix, the piece of
				// native SQL, and ydb_335.
				if (m.startsWith("Running mdrill query exception") && m.contains(nativeSqlPart) && m.contains("ydb_335")) {
					return;
				}
			}
		}
		// Reached when no logged message matched, including when nothing was logged at all.
		fail("no refused native query with " + nativeSqlPart);
	}

	@Test
	public void createShowTablesAndDesc() throws Exception {
		try (Statement s = open("n_desc")) {
			assertTrue(rows(s, "show tables", 1).contains("n_desc"));
			List<String> desc = rows(s, "desc n_desc", 2);
			// The long column is described as bigint, and the first three rows are the declared
			// columns in order.
			assertEquals("[a string, b bigint, c double]", desc.subList(0, 3).toString());
			// The server adds a ydbpartion string column beyond the declared ones; contains is
			// used because its position isn't checked.
			assertTrue(desc.toString(), desc.contains("ydbpartion string"));
		}
	}

	@Test
	public void showPartitionsOfANewTable() throws Exception {
		try (Statement s = open("n_part")) {
			ResultSet rs = s.executeQuery("show partitions n_part");
			ResultSetMetaData md = rs.getMetaData();
			// The answer has nine columns, from result to partion_path, even when it has no rows.
			assertEquals(9, md.getColumnCount());
			assertEquals("result", md.getColumnName(1));
			assertEquals("partion_path", md.getColumnName(9));
			// A table that was just created has no partitions yet.
			assertTrue(!rs.next());
		}
	}

	@Test
	public void selectReachesTheRefusedNativeQuery() throws Exception {
		try (Statement s = open("n_sel")) {
			// The returned message is ignored; the check is that the log shows the rewritten
			// select, which still contains from n_sel, was refused.
			fails(s, "select a,b from n_sel where a='x' limit 10");
			refusedNatively("from n_sel");
		}
	}

	@Test
	public void deleteReachesTheRefusedNativeQuery() throws Exception {
		try (Statement s = open("n_del")) {
			fails(s, "delete from n_del where a='x'");
			// The delete is rewritten into a native query that carries the ydb.delete.query:true
			// flag.
			refusedNatively("ydb.delete.query:true");
		}
	}

	@Test
	public void pauseKafkaReachesTheRefusedNativeQuery() throws Exception {
		try (Statement s = open("n_pause")) {
			fails(s, "pause kafka 1");
			// pause kafka 1 becomes a native query that carries the 1 as ydb.reader.pause.secs.
			refusedNatively("ydb.reader.pause.secs:1");
		}
	}

	@Test
	public void truncatePartitionIsRefused() throws Exception {
		try (Statement s = open("n_trunc")) {
			String msg = fails(s, "truncate table n_trunc partions p1");
			// Here the refusal comes back in the JDBC message itself, naming a truncate of the
			// table and the code.
			assertTrue(msg, msg.contains("truncate n_trunc") && msg.contains("335"));
		}
	}

	@Test
	public void dropTableIsRefusedAndKeepsTheTable() throws Exception {
		try (Statement s = open("n_drop")) {
			String msg = fails(s, "drop table n_drop");
			// A drop shows up as a truncate of the table; because it is refused, the table must
			// still be listed afterwards.
			assertTrue(msg, msg.contains("truncate n_drop") && msg.contains("335"));
			assertTrue(rows(s, "show tables", 1).contains("n_drop"));
		}
	}
}
