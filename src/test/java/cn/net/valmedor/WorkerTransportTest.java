package cn.net.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;

import com.alipay.bluewhale.core.cluster.YdbSingleNodeClusterStateTest;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * The native query jobs end to end on one node: SqlParser.parseSql builds the request, YdbApi.query
 * sends it over the worker socket (WorkerRequestServer on 127.0.0.1, registered in the green-mode
 * cluster state) to WorkerRequestHandler, which runs it on the shard of a table written through the
 * storage code. SqlParser.execute itself stops at the licence gate (code 335).
 */
public class WorkerTransportTest {
	static final String TABLE = "wt_rows";
	static final int SHARD = 1;
	static final String[][] ROWS = { { "a", "1" }, { "b", "2" }, { "a", "3" }, { "c", "4" }, { "b", "5" }, { "a", "6" } };
	static WorkerRequestServer worker;
	static int executors;

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.base();
		StringBuffer exp = new StringBuffer();
		CreateSqlValidator.validate("create table " + TABLE + "(" + StorageTestSupport.COLUMNS + ")", exp);
		File schemaFile = new File(CachePathResolver.schemaPath(TABLE));
		schemaFile.getParentFile().mkdirs();
		Files.write(schemaFile.toPath(), exp.toString().getBytes(StandardCharsets.UTF_8));
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(TABLE, "p1"));
		SchemaWriterSession s = SolrCoreCache.INSTANCE().getRealTime(PartitionPath.shardPath(TABLE, "p1", SHARD), schema, OPENTYPE.forwrite);
		for (String[] r : ROWS) {
			s.write(StorageTestSupport.row(r[0], Long.parseLong(r[1])));
		}
		s.sync();
		// one executor, one worker: YdbApi.listWorkers checks the heartbeats against the count
		executors = ExecutorStats.executors.getAndSet(1);
		worker = WorkerRequestServer.start("127.0.0.1", 0, SHARD);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		worker.stop();
		YdbSingleNodeClusterStateTest.forgetWorker("127.0.0.1:" + worker.getPort());
		ExecutorStats.executors.set(executors);
	}

	public static SqlParser parse(String sql) {
		SqlParser parser = new SqlParser(false);
		parser.parseSql(sql, 0L);
		return parser;
	}

	public static JSONObject query(String sql) {
		return YdbApi.query(parse(sql).params, new AtomicBoolean(false), false);
	}

	public static List<String> rows(JSONObject answer, String... cols) {
		List<String> out = new ArrayList<String>();
		JSONArray list = answer.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			StringBuilder b = new StringBuilder();
			for (String c : cols) {
				b.append(b.length() > 0 ? "," : "").append(list.getJSONObject(i).get(c));
			}
			out.add(b.toString());
		}
		return out;
	}

	@Test
	public void selectWithFilterOrderAndLimit() throws Exception {
		JSONObject r = query("select name,age from " + TABLE + " where ydbpartion='p1' and name<>'c' and age>1 order by age desc limit 0,3");
		assertEquals(r.toString(), "0", String.valueOf(r.get("code")));
		assertEquals(Arrays.asList("a,6", "b,5", "a,3"), rows(r, "name", "age"));
		assertEquals(4, r.getInt("count"));
	}

	@Test
	public void andInsideOrKeepsItsGroup() throws Exception {
		JSONObject r = query("select name,age from " + TABLE + " where ydbpartion='p1' and (name='b' and age=2 or age=6) order by age limit 0,10");
		assertEquals(r.toString(), "0", String.valueOf(r.get("code")));
		assertEquals(Arrays.asList("b,2", "a,6"), rows(r, "name", "age"));
	}

	@Test
	public void groupByReturnsGroups() throws Exception {
		JSONObject r = query("select name,count(*),sum(age) from " + TABLE + " where ydbpartion='p1' group by name order by name limit 0,10");
		assertEquals(r.toString(), "0", String.valueOf(r.get("code")));
		JSONArray list = r.getJSONArray("list");
		assertEquals(3, list.length());
		JSONObject a = list.getJSONObject(0);
		assertEquals("a", a.getJSONObject("groupby").get("name"));
		assertEquals(3L, a.getLong("ydballcount"));
		assertEquals(10.0, a.getJSONObject("stat").getJSONObject("age").getDouble("sum"), 0);
		assertEquals("c", list.getJSONObject(2).getJSONObject("groupby").get("name"));
	}

	/** A count alone is a group-by on one virtual group: its row carries the count, as execute shows it. */
	@Test
	public void countReturnsTheCount() throws Exception {
		SqlParser parser = parse("select count(*) from " + TABLE + " where ydbpartion='p1' and name='a' limit 0,1");
		JSONObject r = YdbApi.query(parser.params, new AtomicBoolean(false), false);
		assertEquals(r.toString(), "0", String.valueOf(r.get("code")));
		JSONObject row = r.getJSONArray("list").getJSONObject(0);
		assertEquals(3L, row.getLong("ydballcount"));
		assertEquals("3", parser.buildStatResult(row.getJSONObject("stat"), row.get("ydballcount").toString()).get("count(*)"));
	}

	/** A missing partition: YdbApi answers 3; a missing table fails the parse, which sets 406. */
	@Test
	public void missingPartitionOrTableAnswersItsCode() throws Exception {
		assertEquals(3, query("select name from " + TABLE + " where ydbpartion='nosuch' limit 0,1").getInt("code"));
		SqlParser parser = new SqlParser(false);
		try {
			parser.parseSql("select name from wt_nosuch where ydbpartion='p1' limit 0,1", 0L);
			fail();
		} catch (Exception expected) {
			assertEquals(true, expected instanceof java.io.IOException);
		}
		assertEquals(406, parser.errorCode);
	}

	@Test
	public void exportWritesRowsToTextFiles() throws Exception {
		File dir = new File(StorageTestSupport.newShard(), "export");
		SqlParser parser = parse("select name,age from " + TABLE + " where ydbpartion='p1' and name='a' limit 0,10");
		parser.params.put(Arrays.asList("export.path", dir.getAbsolutePath()));
		JSONObject r = YdbApi.query(parser.params, new AtomicBoolean(false), false);
		assertEquals(r.toString(), "0", String.valueOf(r.get("code")));
		List<String> lines = new ArrayList<String>();
		for (File f : dir.listFiles()) {
			if (!f.getName().startsWith(".")) {
				lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			}
		}
		Collections.sort(lines);
		assertEquals(Arrays.asList("a\u00011", "a\u00013", "a\u00016"), lines);
	}

	/** The servlet job: over HTTP QueryServlet answers what SqlParser.execute answers, the licence gate's 335. */
	@Test
	public void queryServletAnswersAsExecuteDoes() throws Exception {
		String sql = "select name,age from " + TABLE + " where ydbpartion='p1' limit 0,2";
		JSONObject direct = parse(sql).execute(false, false);
		assertEquals(335, direct.getInt("code"));
		Server server = new Server();
		SocketConnector connector = new SocketConnector();
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		Context context = new Context(server, "/", Context.SESSIONS);
		context.addServlet(new ServletHolder(new QueryServlet(QueryServlet.paramValues[0])), QueryServlet.urlPatterns[0]);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/query?sql=" + URLEncoder.encode(sql, "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			JSONObject http;
			try (InputStream in = c.getInputStream()) {
				http = new JSONObject(IOUtils.toString(in, "UTF-8"));
			}
			for (String k : new String[] { "code", "msg", "count", "doccount", "list", "ydbau" }) {
				assertEquals(k, String.valueOf(direct.get(k)), String.valueOf(http.get(k)));
			}
		} finally {
			server.stop();
		}
	}
}
