package cn.net.zalsaza.ydb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.net.zalsaza.ydb.exec.MainRun;
import cn.net.zalsaza.ydb.exec.YdbCmd;
import cn.net.zalsaza.ydb.exec.YdbTest;
import cn.net.zalsaza.ydb.exec.YdbTestPerformance;

/** The program's start, then statements over JDBC as users send them. */
public class YdbServerTest {
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		// the shipped config and hive-site put their data under ${user.dir}/data
		System.setProperty("user.dir", Files.createTempDirectory("ydbserver").toString());
		YdbServer.start();
		url = "jdbc:hive2://127.0.0.1:10010/default";
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			s.execute("create table h_srv(x int)");
			s.execute("insert into table h_srv select 7 from (select 1) z");
		}
	}

	static String http(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:1210" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static Path sqlFile(String sql) throws Exception {
		Path f = Files.createTempFile("ydbsql", ".sql");
		Files.write(f, sql.getBytes(StandardCharsets.UTF_8));
		return f;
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

	@Test
	public void sparkSqlOverHttp() throws Exception {
		String sql = URLEncoder.encode("select x from h_srv", "utf-8");
		assertTrue(http("/sparksql?sql=" + sql), http("/sparksql?sql=" + sql).contains("7"));
		assertTrue(http("/sparksql?isasync=true&sql=" + sql).contains("submit success"));
	}

	@Test
	public void commandLineTools() throws Exception {
		String cmd = MainRun.out(() -> YdbCmd.main(new String[] { url, "root", "-c", "select x from h_srv" }));
		assertTrue(cmd, cmd.contains("7"));
		String pairs = sqlFile("select x from h_srv;select x from h_srv;").toString();
		String cmp = MainRun.out(() -> YdbTest.main(new String[] { url, "root", "-f", pairs }));
		assertTrue(cmp, cmp.contains("cmpresult:true"));
		String perf = MainRun.out(() -> YdbTestPerformance.main(new String[] { url, "root", "-f", sqlFile("select x from h_srv;").toString(), "-n", "4", "-c", "2" }));
		assertTrue(perf, perf.contains("-n=4"));
	}
}
