/*
 * Starts the whole server once against a temporary home whose config adds a Kafka reader on the
 * in-process test broker. It then drives the server the way clients reach it: JDBC on port 10010,
 * HTTP on port 1210, the command-line tools, the standalone HTTP server, file and upload imports,
 * and the Kafka example producer. The Hive table h_srv made in start holds one row with x = 7 and
 * is the known answer for most tests. Imported rows are checked through imported, which polls the
 * workers directly until the partition directory exists and enough rows come back.
 */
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

import cn.net.valmedor.WorkerTransportTest;
import cn.net.zalsaza.ydb.exec.MainRun;
import cn.net.zalsaza.ydb.exec.YdbCmd;
import cn.net.zalsaza.ydb.exec.YdbTest;
import cn.net.zalsaza.ydb.exec.YdbTestPerformance;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.server.reader.kafka.KafkaTestBroker;
import cn.net.zalsaza.ydb.server.reader.kafka.importexample.KafkaAutoTest;

/** The program's start, then statements over JDBC as users send them. */
public class YdbServerTest {
	/**
	 * Set once in start; each test opens its own connection with it.
	 */
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		// the shipped config and hive-site put their data under ${user.dir}/data
		Path home = Files.createTempDirectory("ydbserver");
		System.setProperty("user.dir", home.toString());
		// the shipped config, but the importers start at once (their start delay is 2 minutes),
		Files.createDirectories(home.resolve("conf"));
		// ydb.yaml is read from the classpath and written, changed, to home/conf. Each replace
		// takes effect only if the shipped text matches the string exactly; otherwise that part is
		// left as shipped and only the appended lines differ.
		try (InputStream in = YdbServer.class.getClassLoader().getResourceAsStream("ydb.yaml")) {
			// and a reader of the topic KafkaAutoTest writes, on the in-process broker
			String conf = new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("ydb.reader.list: \"default\"", "ydb.reader.list: \"default,kafka_json\"")
					.replace("bootstrap.servers.kafka_json: \"127.0.0.1:9092\"", "bootstrap.servers.kafka_json: \"" + KafkaTestBroker.servers() + "\"");
			// The appended keys set the start delay to zero and point the kafka_json reader at
			// topic kafka02; they come after the shipped text, so they are the last lines of the
			// file.
			Files.write(home.resolve("conf/ydb.yaml"), (conf + "\nydb.reader.rawdata.start.delay.secs: 0\nydb.reader.read.class.kafka_json: kafka\n"
					+ "kafka.topic.kafka_json: kafka02\n").getBytes(StandardCharsets.UTF_8));
			// The topic is created before the server and its reader start.
			KafkaTestBroker.createTopic("kafka02");
		}
		// storm.home points to the same home where conf/ydb.yaml was written.
		System.setProperty("storm.home", home.toString());
		YdbServer.start();
		url = "jdbc:hive2://127.0.0.1:10010/default";
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			// h_srv is a plain table; many tests assert on its single value 7.
			s.execute("create table h_srv(x int)");
			// Selecting from a one-row subquery inserts exactly one row.
			s.execute("insert into table h_srv select 7 from (select 1) z");
		}
	}

	static String http(String path) throws Exception {
		// Reads the whole body from the server's HTTP port 1210; an error status makes openStream
		// throw an IOException.
		try (InputStream in = new URL("http://127.0.0.1:1210" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The rows of a native select once the importers have taken them in, read behind the licence gate
	 * (YdbApi.query, as the workers answer it; SqlParser.execute refuses with 335).
	 */
	static List<String> imported(String table, String partition, String cols, int n) throws Exception {
		// a query of a partition not there yet is remembered as missing for a minute
		java.io.File dir = new java.io.File(UniqConfig.INSTANCE().TableBasePath(), table + "/" + partition);
		// Waits up to 120 seconds, one check per second, for the partition directory before the
		// first query, so no query is made while the partition is still missing.
		for (int t = 0; t < 120 && !dir.exists(); t++) {
			Thread.sleep(1000);
		}
		String[] names = cols.split(",");
		// Rows are ordered by the last named column so they come back in a fixed order; for cols
		// a,b and partition p1 the SQL is select a,b from t where ydbpartion='p1' order by b limit
		// 0,100.
		String sql = "select " + cols + " from " + table + " where ydbpartion='" + partition + "' order by " + names[names.length - 1] + " limit 0,100";
		List<String> rows = new ArrayList<String>();
		// Polls once a second, up to 120 times, until at least n rows arrive; an answer without
		// list counts as no rows. The last answer is returned even when it is short, so the
		// caller's assertion shows what did arrive.
		for (int t = 0; t < 120 && rows.size() < n; t++) {
			Thread.sleep(1000);
			JSONObject r = WorkerTransportTest.query(sql);
			rows = r.has("list") ? WorkerTransportTest.rows(r, names) : new ArrayList<String>();
		}
		return rows;
	}

	static Path sqlFile(String sql) throws Exception {
		// Each call makes a new temp file; the import test also uses it to hold CSV data.
		Path f = Files.createTempFile("ydbsql", ".sql");
		Files.write(f, sql.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static List<String> rows(Statement s, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		ResultSet rs = s.executeQuery(sql);
		while (rs.next()) {
			// Only the first column of each row is kept.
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
			// Checks the JDBC string form of a date, an array and a binary column in a single row.
			ResultSet rs = s.executeQuery("select cast('2026-12-18' as date), array(x), cast('ab' as binary) from h_srv");
			assertTrue(rs.next());
			assertEquals("2026-12-18 [7] ab", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		}
	}

	@Test
	public void badStatementComesBackAsError() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			// If execute doesn't throw, the AssertionError from fail escapes the catch, which only
			// takes SQLException.
			s.execute("selec oops");
			fail("a bad statement must fail");
		} catch (SQLException e) {
			// The error message must echo the bad token.
			assertTrue(e.getMessage(), e.getMessage().contains("oops"));
		}
	}

	@Test
	public void sparkSqlOverHttp() throws Exception {
		String sql = URLEncoder.encode("select x from h_srv", "utf-8");
		// The first argument is only the failure message, so this line sends the request twice.
		assertTrue(http("/sparksql?sql=" + sql), http("/sparksql?sql=" + sql).contains("7"));
		// With isasync=true the answer only confirms the submission, not the result.
		assertTrue(http("/sparksql?isasync=true&sql=" + sql).contains("submit success"));
	}

	@Test
	public void commandLineTools() throws Exception {
		// MainRun.out collects what each tool prints; -c runs a single statement.
		String cmd = MainRun.out(() -> YdbCmd.main(new String[] { url, "root", "-c", "select x from h_srv" }));
		assertTrue(cmd, cmd.contains("7"));
		// The file holds the same statement twice, separated by semicolons, and YdbTest must
		// report cmpresult:true for it.
		String pairs = sqlFile("select x from h_srv;select x from h_srv;").toString();
		String cmp = MainRun.out(() -> YdbTest.main(new String[] { url, "root", "-f", pairs }));
		assertTrue(cmp, cmp.contains("cmpresult:true"));
		// The output must echo the -n value it was given, 4.
		String perf = MainRun.out(() -> YdbTestPerformance.main(new String[] { url, "root", "-f", sqlFile("select x from h_srv;").toString(), "-n", "4", "-c", "2" }));
		assertTrue(perf, perf.contains("-n=4"));
	}

	@Test
	public void importLocalFileIntoTable() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			s.execute("create ydbtable t_imp(a string, b long, d simpletext)");
		}
		String file = sqlFile("a1,1,hello world\na2,2,second row\n").toString();
		// Imports the two local lines into partition p1, mapping the comma-separated fields to a,
		// b and d.
		MainRun.out(() -> cn.net.zalsaza.ydb.exec.YdbImport.main(new String[] { "-t", "t_imp", "-p", "p1", "-fl", "a,b,d", "-f", file, "-tp", "txt", "-sp", ",", "-local" }));
		// Rows come back as a,b, ordered by b: a1,1 then a2,2.
		assertEquals("[a1,1, a2,2]", imported("t_imp", "p1", "a,b", 2).toString());
	}

	@Test
	public void uploadedFileBecomesRows() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			s.execute("create ydbtable t_up(clientsession string, serversession string, label string, datatime string, filepos long, filename string, groupinfo string, line simpletext)");
		}
		// Points the helper at this server's HTTP port before it is used.
		YdbHttpServerTest.port = 1210;
		// Uploads a chunk for session s9 and file up.txt; r[0] must be 200, and r[1] is only shown
		// when it isn't.
		String[] r = YdbHttpServerTest.http("/uploadhdfstrunk", "multipart/form-data; boundary=XyZb",
				YdbHttpServerTest.multipart("XyZb", "s9", "up.txt", 1, 0, "first line\nsecond line\n"));
		assertEquals(r[1], "200", r[0]);
		// /uploadhdfs then turns session s9's upload into rows of t_up in partition p2 with label
		// lab, answering code 0.
		assertTrue(http("/uploadhdfs?ydbsession=s9&ydbtable=t_up&ydbpartion=p2&ydbdatalabel=lab").contains("\"code\":0"));
		// One row per line, with filepos as the byte offset of the line: "first line" plus its
		// newline is 11 bytes, so the second row has filepos 11.
		assertEquals("[s9,lab,up.txt,0, s9,lab,up.txt,11]", imported("t_up", "p2", "clientsession,label,filename,filepos", 2).toString());
	}

	@Test
	public void broadcastBlockRunsFirstAndIsReplacedBySeries() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			// The block between the two YBroadCastBlock markers runs first under the name ids, and
			// its placeholder in the main select is replaced by a series id.
			ResultSet rs = s.executeQuery("YBroadCastBlock@ids@select x from h_srv@YBroadCastBlock select x, '{YBroadCastId:ids}' from h_srv");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			// The value is seri: followed by 32 lowercase hex digits.
			assertTrue(rs.getString(2), rs.getString(2).matches("seri:[0-9a-f]{32}"));
			// more rows than the block allows (ids:0) is an error
			try {
				// The error surfaces from executeQuery as a SQLException naming matchLimit.
				s.executeQuery("YBroadCastBlock@ids:0@select x from h_srv@YBroadCastBlock select x, '{YBroadCastId:ids}' from h_srv");
				fail("over the limit");
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("matchLimit"));
			}
		}
	}

	@Test
	public void httpServerAloneBesideTheService() throws Exception {
		// Runs the HTTP server's own main on a daemon thread so it can't keep the JVM alive; an
		// exception from main is rethrown only on that thread.
		Thread t = new Thread(() -> {
			try {
				YdbHttpServer.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.setDaemon(true);
		t.start();
		String sql = URLEncoder.encode("select x from h_srv", "utf-8");
		String answer = null;
		// Retries up to 60 times, 500 ms apart, treating an IOException as port 8080 not being
		// ready yet; answer stays null if the server never answers, and the assertion catches
		// that.
		for (int i = 0; i < 60 && answer == null; i++) {
			try (InputStream in = new URL("http://127.0.0.1:8080/sparksql?sql=" + sql).openStream()) {
				answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (java.io.IOException e) {
				Thread.sleep(500);
			}
		}
		assertTrue(answer, answer != null && answer.contains("7"));
	}

	@Test
	public void kafkaAutoTestWritesRowsTheProgramImports() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			s.execute("create ydbtable ydb_example_trade(tradeid string, tradetime string, nickname string, province string, amt double, batchno long)");
		}
		// System.out is swapped so the producer's output can be searched, and it is restored in
		// finally even when an assertion fails.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		System.setOut(new java.io.PrintStream(out, true, "utf-8"));
		try {
			// KafkaAutoTest runs on a daemon thread with the arguments 10 and 1.
			Thread t = new Thread(() -> KafkaAutoTest.main(new String[] { "10", "1" }));
			t.setDaemon(true);
			t.start();
			// Ten rows must reach partition kafka_auto_1 of the table.
			assertEquals(10, imported("ydb_example_trade", "kafka_auto_1", "tradeid", 10).size());
			// six rounds on, the check of the first round's partition reaches the native count, which the licence gate refuses
			for (int i = 0; i < 120 && !out.toString("utf-8").contains("executekafka_auto_1,"); i++) {
				Thread.sleep(500);
			}
			assertTrue(out.toString("utf-8"), out.toString("utf-8").contains("executekafka_auto_1,"));
		} finally {
			System.setOut(old);
		}
	}

	@Test
	public void exportSelectIntoAFolder() throws Exception {
		Path dir = Files.createTempDirectory("ydbexport");
		try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
			// The export answers with one row whose first column starts with the format, false,
			// and the target path.
			assertTrue(rows(s, "export json into " + dir + "/j select x from h_srv").get(0).startsWith("json,false," + dir + "/j,"));
			StringBuilder out = new StringBuilder();
			try (java.util.stream.Stream<Path> files = Files.list(dir.resolve("j"))) {
				// Only the part- files hold data; their contents are joined before the comparison.
				for (Path f : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith("part-"))::iterator) {
					out.append(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
				}
			}
			// h_srv's single row becomes one JSON line.
			assertEquals("{\"x\":7}", out.toString().trim());
			// the text writer takes one string column only: the export fails over JDBC
			try {
				s.executeQuery("export text into " + dir + "/t select x from h_srv");
				fail("an int column as text");
			} catch (SQLException e) {
				// The message names the text target path.
				assertTrue(e.getMessage(), e.getMessage().contains(dir + "/t"));
			}
		}
	}
}
