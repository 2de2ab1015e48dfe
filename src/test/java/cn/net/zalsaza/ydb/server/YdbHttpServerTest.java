/*
 * Starts the project's Jetty server once for the class on a free local port. YA100_HOME points at
 * a temporary folder holding html/h.html, and a storm home holds webapp/v.html. The tests call the
 * server's URLs through http, get and post and check status codes and JSON bodies. Schemas,
 * shards, uploads and parser splits land under the storage root from StorageTestSupport.base().
 * The tests share the server and that root, so each uses its own table, session and task names.
 */
package cn.net.zalsaza.ydb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.CreateSqlValidator;
import cn.net.valmedor.ExecutorStats;
import cn.net.valmedor.PartitionPath;
import cn.net.valmedor.SchemaWriterSession;
import cn.net.valmedor.StorageTestSupport;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;

/**
 * YdbHttpServer as the SQL service starts it (StartByYa100(port, stormHome, true)), every URL of
 * its servlets over HTTP on 127.0.0.1.
 */
public class YdbHttpServerTest {
	static Server server;
	static int port;
	static File tmp;

	@SuppressWarnings("unchecked")
	static void setEnv(String key, String value) throws Exception {
		Map<String, String> env = System.getenv();
		Field m = env.getClass().getDeclaredField("m");
		m.setAccessible(true);
		if (value == null) {
			((Map<String, String>) m.get(env)).remove(key);
		} else {
			((Map<String, String>) m.get(env)).put(key, value);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		StorageTestSupport.base();
		tmp = Files.createTempDirectory("ydbhttp").toFile();
		new File(tmp, "storm/webapp").mkdirs();
		Files.write(new File(tmp, "storm/webapp/v.html").toPath(), "view page".getBytes());
		new File(tmp, "ya100/html").mkdirs();
		Files.write(new File(tmp, "ya100/html/h.html").toPath(), "html page".getBytes());
		// Binding port 0 picks a free port; the socket is closed before the server takes it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// YA100_HOME is set only while the server starts and then restored, so the test relies on
		// the server reading it during start-up.
		String old = System.getenv("YA100_HOME");
		setEnv("YA100_HOME", new File(tmp, "ya100").getAbsolutePath());
		try {
			server = YdbHttpServer.StartByYa100(port, new File(tmp, "storm").getAbsolutePath(), true);
		} finally {
			setEnv("YA100_HOME", old);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	static String[] http(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so the 302 from / and its Location header can be checked.
		c.setInstanceFollowRedirects(false);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int code = c.getResponseCode();
		// For status 400 and above the body comes from the error stream, which may be null, hence
		// the null check below.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(b);
			in.close();
		}
		// Returns the status, the trimmed UTF-8 body and the Location header; the header is the
		// text "null" when absent.
		return new String[] { String.valueOf(code), b.toString("UTF-8").trim(), String.valueOf(c.getHeaderField("Location")) };
	}

	/**
	 * get and post fail the test on any status but 200, with the path and body in the failure
	 * message.
	 */
	static String get(String path) throws Exception {
		String[] r = http(path, null, null);
		assertEquals(path + ": " + r[1], "200", r[0]);
		return r[1];
	}

	static String post(String path, String form) throws Exception {
		String[] r = http(path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
		assertEquals(path + ": " + r[1], "200", r[0]);
		return r[1];
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void staticFoldersAndPlainPages() throws Exception {
		assertEquals("view page", get("/view/v.html"));
		assertEquals("html page", get("/html/h.html"));
		assertTrue(get("/login").contains("/status"));
		assertTrue(get("/status").contains("workers: "));
		assertTrue(new JSONObject(get("/status?type=json")).has("workers"));
		JSONObject conf = new JSONObject(get("/config?key=ydb.hdfs.path")).getJSONObject("conf");
		assertEquals(StorageTestSupport.base().getAbsolutePath(), conf.getString("ydb.hdfs.path"));
		assertTrue(get("/log").length() > 0);
		get("/download");
		String[] root = http("/", null, null);
		assertEquals("302", root[0]);
		assertTrue(root[2].endsWith("/status"));
		// An unmapped path must give 404 rather than the redirect that / gives.
		assertEquals("404", http("/no_such_page", null, null)[0]);
	}

	static void writeSchema(String table) throws Exception {
		StringBuffer exp = new StringBuffer();
		// CreateSqlValidator fills exp with the schema text for the create statement, which is
		// then written where CachePathResolver looks for the table's schema.
		CreateSqlValidator.validate("create table " + table + "(" + StorageTestSupport.COLUMNS + ")", exp);
		File schemaFile = new File(CachePathResolver.schemaPath(table));
		schemaFile.getParentFile().mkdirs();
		Files.write(schemaFile.toPath(), exp.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void schemaOfATable() throws Exception {
		writeSchema("http_schema");
		JSONObject s = new JSONObject(get("/schema?tablename=http_schema"));
		assertEquals(0, s.getInt("code"));
		String fields = s.getJSONArray("fields").toString();
		assertTrue(fields, fields.contains("\"name\":\"name\"") && fields.contains("\"name\":\"age\""));
		// the mistake the servlet checks for: no table named
		JSONObject err = new JSONObject(get("/schema"));
		assertEquals(1, err.getInt("code"));
		assertTrue(err.getString("msg").contains("tablename is required"));
	}

	@Test
	public void backupCopiesSchemaAndIndex() throws Exception {
		writeSchema("http_backup");
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve("http_backup", "p1"));
		String shardPath = PartitionPath.shardPath("http_backup", "p1", 0);
		// One row is written into shard 0 of partition p1 and synced, so index files exist on disk
		// before the backup copies them.
		SchemaWriterSession s = SolrCoreCache.INSTANCE().getRealTime(shardPath, schema, OPENTYPE.forwrite);
		s.write(StorageTestSupport.row("a", 1));
		s.sync();
		JSONObject r = new JSONObject(get("/backup?tablename=http_backup"));
		assertEquals(r.toString(), 0, r.getInt("code"));
		// The returned path is a Hadoop path string; toUri().getPath() drops any scheme to get a
		// local file.
		File target = new File(new org.apache.hadoop.fs.Path(r.getString("path")).toUri().getPath());
		assertTrue(target.getPath(), target.getPath().startsWith(UniqConfig.INSTANCE().ydbPath() + "/backup/http_backup/"));
		assertTrue(new File(target, "schema/schema.xml").isFile());
		File shard = new File(target, "index/p1/0");
		List<String> copied = new ArrayList<String>();
		Files.walk(shard.toPath()).forEach(f -> copied.add(f.getFileName().toString()));
		List<String> original = new ArrayList<String>();
		Files.walk(new File(shardPath).toPath()).forEach(f -> original.add(f.getFileName().toString()));
		assertTrue(copied.toString(), copied.stream().anyMatch(n -> n.startsWith("segments")));
		// Files.walk lists the shard directory itself first, so subList(1, ...) keeps only its
		// contents, all of which must have been copied.
		assertTrue(copied.containsAll(original.subList(1, original.size())));
		// no table named, or a table without a schema: code 1
		assertEquals(1, new JSONObject(get("/backup")).getInt("code"));
		assertEquals(1, new JSONObject(get("/backup?tablename=no_such_table")).getInt("code"));
	}

	/**
	 * Builds a multipart body with four form fields and a file part named file holding data. Each
	 * part opens with --boundary, the body closes with --boundary--, and lines end in CRLF.
	 */
	static byte[] multipart(String boundary, String session, String name, int chunks, int chunk, String data) {
		StringBuilder b = new StringBuilder();
		String[][] fields = { { "ydbsession", session }, { "name", name }, { "chunks", "" + chunks }, { "chunk", "" + chunk } };
		for (String[] f : fields) {
			b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
		}
		b.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"blob\"\r\n")
				.append("Content-Type: application/octet-stream\r\n\r\n").append(data).append("\r\n--").append(boundary).append("--\r\n");
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void chunksAreMergedAndGivenBack() throws Exception {
		// The cut falls inside line2, so the merged file is right only if the chunks are joined in
		// index order with nothing between them. The final newline is missing from the expected
		// text because http trims the body.
		String[] parts = { "line1\nli", "ne2\n", "line3\n" };
		for (int i = 0; i < parts.length; i++) {
			String[] r = http("/uploadhdfstrunk", "multipart/form-data; boundary=XyZb", multipart("XyZb", "s42", "up.txt", parts.length, i, parts[i]));
			assertEquals(r[1], "200", r[0]);
		}
		assertEquals("line1\nline2\nline3", get("/file?ydbsession=s42&name=up.txt"));
		assertEquals("line1\nline2\nline3", get("/viewfile?ydbsession=s42&name=up.txt"));
		// The chunk segment file for session s42 is gone once the chunks are merged.
		assertFalse(new File(UniqConfig.INSTANCE().FileUploadPath() + "/chunks/segment_s42_up.txt").exists());
		assertEquals("404", http("/file?ydbsession=s42&name=other.txt", null, null)[0]);
	}

	@Test
	public void insertMovesFilesAndInsertdirDealsSplits() throws Exception {
		File f = new File(tmp, "raw1.txt");
		Files.write(f.toPath(), "a,1\n".getBytes());
		// hdfsfile is a comma-separated list whose second path does not exist.
		JSONObject r = new JSONObject(post("/insert", "taskid=task7&hdfsfile=" + enc(f.getAbsolutePath() + "," + tmp + "/missing.txt")));
		assertEquals(0, r.getInt("code"));
		// The source file is moved, not copied.
		assertFalse(f.exists());
		File[] moved = new File(UniqConfig.INSTANCE().getString(UniqConfig.YDB_PARSER_CLASS_PATH, null), "task7").listFiles();
		assertEquals(1, moved.length);
		// Moved files land under the parser class path in a folder named after the task id, with a
		// ydbtxt_<name>_ prefix.
		assertTrue(moved[0].getName().startsWith("ydbtxt_raw1.txt_"));
		assertEquals("a,1\n", new String(Files.readAllBytes(moved[0].toPath())));
		// a file that is not there is skipped, not an error
		JSONArray skip = r.getJSONArray("skip");
		assertEquals("nonexists:" + new org.apache.hadoop.fs.Path(tmp + "/missing.txt"), skip.getString(0));

		File dir = new File(tmp, "rawdir");
		dir.mkdirs();
		Files.write(new File(dir, "d.txt").toPath(), "x\ny\n".getBytes());
		JSONObject d = new JSONObject(post("/insertdir", "reader=rd&tablename=t1&partion=p1&hdfsdir=" + enc(dir.getAbsolutePath())));
		assertEquals(0, d.getInt("code"));
		assertEquals(1, d.getJSONArray("list").length());
		int splits = 0;
		// Splits are dealt into one <slot>.rd folder per executor slot, named after the reader.
		// The single 4-byte file must give exactly one split over all slots.
		for (int i = 0; i < ExecutorStats.slotCount(); i++) {
			File[] fs = new File(UniqConfig.INSTANCE().getString(UniqConfig.YDB_PARSER_CLASS_PATH, null), i + ".rd").listFiles();
			for (File s : fs == null ? new File[0] : fs) {
				assertTrue(s.getName().startsWith("ydbsplit_" + i + "_"));
				String line = new String(Files.readAllBytes(s.toPath())).trim();
				// The split line ends with the file name, offset 0, length 4 (the bytes of
				// "x\ny\n"), partition p1 and table t1, followed by the remaining fields as
				// asserted.
				assertTrue(line, line.endsWith("d.txt,0,4,p1,t1,-,,%7B%7D"));
				splits++;
			}
		}
		assertEquals(1, splits);
	}

	@Test
	public void executorIdGetsAnIndex() throws Exception {
		JSONObject r = new JSONObject(get("/ya100execid?execid=31"));
		assertEquals("31", r.getString("execId"));
		int index = Integer.parseInt(r.getString("index"));
		assertTrue(index >= 1);
		// executers reports the current ExecutorStats.executors count.
		assertEquals(String.valueOf(ExecutorStats.executors.get()), r.getString("executers"));
		// A second call with the same id must return the same JSON, index included.
		assertEquals(r.toString(), new JSONObject(get("/ya100execid?execid=31")).toString());
	}
}
