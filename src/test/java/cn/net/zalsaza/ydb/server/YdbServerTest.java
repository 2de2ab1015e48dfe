package cn.net.zalsaza.ydb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program's start, then statements over JDBC as users send them. */
public class YdbServerTest {
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		// the shipped config and hive-site put their data under ${user.dir}/data
		System.setProperty("user.dir", Files.createTempDirectory("ydbserver").toString());
		YdbServer.start();
		url = "jdbc:hive2://127.0.0.1:10010/default";
	}

	static List<String> rows(Statement s, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = s.executeQuery(sql);
		while (rs.next()) {
			rows.add(rs.getString(1));
		}
		return rows;
	}

	@Test
	public void createYdbTableThenShowTables() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			s.execute("create ydbtable t_srv(a string, b long, c double, d simpletext)");
			assertTrue(rows(s, "show tables").contains("t_srv"));
		}
	}

	@Test
	public void plainSparkStatementOnHiveTable() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			s.execute("create table h_srv(x int)");
			s.execute("insert into table h_srv select 7 from (select 1) z");
			assertEquals("[7]", rows(s, "select x from h_srv").toString());
		}
	}

	@Test
	public void badStatementComesBackAsError() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			s.execute("selec oops");
			fail("a bad statement must fail");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("oops"));
		}
	}
}
