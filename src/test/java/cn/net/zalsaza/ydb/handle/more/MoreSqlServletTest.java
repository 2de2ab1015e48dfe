package cn.net.zalsaza.ydb.handle.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.StorageTestSupport;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.server.YdbHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator.RecordWriter;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;

/**
 * Session rows as the session tables' output format writes them (one file of a session's
 * partition), read back page by page over HTTP through /more and /page.
 */
public class MoreSqlServletTest {
	static Server server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		StorageTestSupport.base();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = YdbHttpServer.StartByYa100(port, null, true);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	static void writeSession(String table, String session, String... lines) throws Exception {
		RecordWriter w = new YdbMoreTextOutputFormat<Text, Text>().getHiveRecordWriter(new JobConf(),
				new Path(MoreSqlServlet.sessionDir(table, session), "000000_0"), Text.class, false, new Properties(), null);
		for (String line : lines) {
			w.write(new Text(line));
		}
		w.close(false);
	}

	static JSONObject get(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return new JSONObject(b.toString("UTF-8"));
		}
	}

	@Test
	public void moreSessionPagesThroughItsRows() throws Exception {
		writeSession("ydb_more_session", "m1", "r0", "r1", "r2", "r3", "r4");
		JSONObject p1 = get("/more?ydbsession=m1&start=0&rows=2");
		assertEquals("0", p1.getString("code"));
		assertEquals("[\"r0\",\"r1\"]", p1.getJSONArray("data").toString());
		assertTrue(p1.getBoolean("more"));
		JSONObject p3 = get("/more?ydbsession=m1&start=4&rows=2");
		assertEquals("[\"r4\"]", p3.getJSONArray("data").toString());
		assertEquals(false, p3.getBoolean("more"));
	}

	@Test
	public void pageSessionGivesKeysThenThePageOfAKey() throws Exception {
		writeSession("ydb_page_session", "p1", "k1\u0001v1", "k2\u0001v2", "k1\u0001v3");
		assertEquals("[\"k1\",\"k2\"]", get("/page?ydbsession=p1").getJSONArray("pagekeys").toString());
		JSONObject k1 = get("/page?ydbsession=p1&pagekey=k1");
		assertEquals("[\"v1\",\"v3\"]", k1.getJSONArray("data").toString());
	}

	@Test
	public void unknownSessionIsAnError() throws Exception {
		JSONObject r = get("/more?ydbsession=nosuch&start=0&rows=2");
		assertEquals("1", r.getString("code"));
		assertTrue(r.getString("msg"), r.getString("msg").contains("ydbsession not found nosuch"));
	}
}
