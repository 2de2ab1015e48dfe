/*
 * Drives the raw-data importer the way the reader task does, by calling nextTuple in a loop, after
 * files are handed to it through the /insert and /insertdir servlets or written straight into its
 * folder. Each test resets storage, takes a fresh rawdata folder from the TemporaryFolder rule,
 * and points the parser class path key of the shared config at it, so the servlets and the
 * importer use the same place. Work waiting for reader 0 lies in rawdata/0: pending reports
 * whether anything is left there, and rows counts what reached the shard that reader 0 writes. The
 * Kafka tests reuse table, rows, runUntil and runFor.
 */
package cn.net.zalsaza.ydb.server.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.CreateSqlValidator;
import cn.net.valmedor.InsertAutoTableServlet;
import cn.net.valmedor.InsertTableServlet;
import cn.net.valmedor.PartitionPath;
import cn.net.valmedor.StorageTestSupport;
import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.UniqConfigKv;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.solr.core.SolrCoreCache;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The raw-data reader as YdbReaderTask runs it (YdbImport.nextTuple in a loop): files handed over
 * by /insert (JSON lines) and /insertdir (split lists of byte ranges) are imported into the shard
 * of reader 0 of the table's partition.
 */
public class RawDataImportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The folder where handed-over work waits; a new one for each test.
	 */
	File rawdata;

	/** A table with a schema file, as the storage tests make it. */
	public static void table(String table) throws Exception {
		// Storage is reset before the schema is written.
		StorageTestSupport.base();
		StringBuffer exp = new StringBuffer();
		// The validator writes the schema text into exp, which is then stored where
		// CachePathResolver looks for the table's schema.
		CreateSqlValidator.validate("create table " + table + "(" + StorageTestSupport.COLUMNS + ")", exp);
		File schemaFile = new File(CachePathResolver.schemaPath(table));
		// Parent directories are created so the write doesn't fail on a missing folder.
		schemaFile.getParentFile().mkdirs();
		Files.write(schemaFile.toPath(), exp.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Rows (with that name, or all for null) in the shard reader 0 writes. */
	public static int rows(String table, String partion, String name) throws Exception {
		// Always shard 0, because the importers in these tests are reader 0 of 1.
		String shard = PartitionPath.of(table, partion, 0);
		// Opens the shard's searcher and counts the rows matching name, or all rows when name is
		// null.
		return StorageTestSupport.count(SolrCoreCache.INSTANCE().getIndexSearch(shard, StorageTestSupport.schema(), true), name);
	}

	/** Runs the importer until done answers true, at most 30 seconds. */
	public static void runUntil(YdbImport importer, Callable<Boolean> done) throws Exception {
		long until = System.currentTimeMillis() + 30000;
		// done is tested before each step, so a condition that already holds returns without a
		// step; once the 30 seconds pass, the next round fails the assertion instead of stepping.
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			importer.nextTuple();
		}
	}

	/** Runs the importer for a while. */
	public static void runFor(YdbImport importer, long ms) {
		// Steps for the whole span regardless of progress, either to show nothing happens or to
		// give late work time to finish.
		long until = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < until) {
			importer.nextTuple();
		}
	}

	/** Calls a servlet with POST parameters; its answer. */
	static String post(HttpServlet servlet, final Map<String, String> params) throws Exception {
		StringWriter out = new StringWriter();
		final PrintWriter writer = new PrintWriter(out);
		// In the proxy request, getParameter reads the map, getMethod answers POST, methods
		// returning int answer 0, and all others answer null.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(classLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : m.getName().equals("getMethod") ? "POST"
						: m.getReturnType() == int.class ? 0 : null);
		// The response answers only getWriter, so everything the servlet writes lands in out.
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(classLoader(), new Class[] { HttpServletResponse.class },
				(p, m, a) -> m.getName().equals("getWriter") ? writer : null);
		// HttpServlet.service dispatches on getMethod, so POST reaches the servlet's doPost.
		servlet.service(req, resp);
		// Flushed before reading, since a PrintWriter may still hold buffered text.
		writer.flush();
		return out.toString();
	}

	static ClassLoader classLoader() {
		return RawDataImportTest.class.getClassLoader();
	}

	@Before
	public void rawdataFolder() throws Exception {
		StorageTestSupport.base();
		rawdata = tmp.newFolder("rawdata");
		// The importer's own conf (see importer) points at the same folder, so the servlets and
		// the reader agree.
		UniqConfig.INSTANCE().getStormconf().set(UniqConfig.YDB_PARSER_CLASS_PATH, rawdata.getAbsolutePath());
	}

	YdbImport importer(String table) {
		HashMap<String, Object> conf = new HashMap<String, Object>();
		conf.put(UniqConfig.YDB_PARSER_CLASS_PATH, rawdata.getAbsolutePath());
		conf.put("ydb.reader.tablename", table);
		// Reader 0 of 1; unlike in the Kafka tests, no read class key is set.
		return new YdbImport("", new UniqConfigKv.HashMapKVget(conf), 0, 1);
	}

	File file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	boolean pending() {
		File dir = new File(rawdata, "0");
		// A folder that is missing or empty counts as nothing pending; list() returns null when
		// the folder doesn't exist.
		return dir.list() != null && dir.list().length > 0;
	}

	@Test
	public void jsonAndDelimitedLinesAreImportedAndAMalformedLineSkipped() throws Exception {
		table("raw_rows");
		HashMap<String, String> insert = new HashMap<String, String>();
		insert.put("taskid", "0");
		// Three lines, all in partition p1: one object, a line that isn't JSON, and an array of
		// two objects.
		insert.put("hdfsfile", file("rows.json", "{\"name\":\"a\",\"age\":1,\"ydbpartion\":\"p1\"}\nnot json\n"
				+ "[{\"name\":\"b\",\"age\":2,\"ydbpartion\":\"p1\"},{\"name\":\"c\",\"age\":3,\"ydbpartion\":\"p1\"}]\n").getAbsolutePath());
		assertTrue(post(new InsertTableServlet(), insert).contains("\"code\":0"));

		HashMap<String, String> insertdir = new HashMap<String, String>();
		// Pipe-split lines d|4 and e|5|extra; the field beyond cols name,age still yields a row.
		insertdir.put("hdfsdir", file("rows.txt", "d|4\ne|5|extra\n").getAbsolutePath());
		insertdir.put("tablename", "raw_rows");
		insertdir.put("partion", "p1");
		insertdir.put("splitInfo", "|");
		insertdir.put("cols", "name,age");
		assertTrue(post(new InsertAutoTableServlet(), insertdir).contains("\"code\":0"));
		// Each servlet left one file in rawdata/0 for task 0.
		assertEquals(2, new File(rawdata, "0").list().length);

		YdbImport importer = importer("raw_rows");
		runUntil(importer, () -> !pending());
		// Five rows: a, b and c from JSON, d and e from the delimited file, and none from the line
		// that isn't JSON.
		assertEquals(5, rows("raw_rows", "p1", null));
		for (String name : new String[] { "a", "b", "c", "d", "e" }) {
			assertEquals(1, rows("raw_rows", "p1", name));
		}
	}

	@Test
	public void eachByteRangeOfASplitListIsImportedOnce() throws Exception {
		table("raw_split");
		File data = file("data.txt", "n1|1\nn2|2\nn3|3\nn4|4\nn5|5\n");
		String path = data.getAbsolutePath();
		// as InsertAutoTableServlet writes them; the ranges cut lines in the middle and at their start
		String encoded = ",p1,raw_split,%7C,name%2Cage,%7B%7D";
		new File(rawdata, "0").mkdirs();
		Files.write(new File(rawdata, "0/ydbsplit_0_20240101000000_1").toPath(),
				(path + ",0,7" + encoded + "\r\n" + path + ",7,8" + encoded + "\r\n" + path + ",15,10" + encoded + "\r\n")
						.getBytes(StandardCharsets.UTF_8));

		YdbImport importer = importer("raw_split");
		runUntil(importer, () -> !pending());
		// Another 1.2 seconds of steps after the folder empties, so any duplicate import would
		// show in the count.
		runFor(importer, 1200);
		assertEquals(5, rows("raw_split", "p1", null));
		for (int i = 1; i <= 5; i++) {
			assertEquals(1, rows("raw_split", "p1", "n" + i));
		}
	}

	@Test
	public void nothingIsReadWhileASqlCommandPauses() throws Exception {
		table("raw_pause");
		new File(rawdata, "0").mkdirs();
		Files.write(new File(rawdata, "0/ydbtxt_rows").toPath(),
				"{\"name\":\"a\",\"age\":1,\"ydbpartion\":\"p1\"}\n".getBytes(StandardCharsets.UTF_8));
		YdbImport importer = importer("raw_pause");
		// A pause for a delete on this table holds the reader; it is released in finally so it
		// doesn't outlive the test.
		ReaderPauseSignal.SetPauseForSqlCommand pause = ReaderPauseSignal.pauseForSqlCommand("delete@raw_pause");
		try {
			runFor(importer, 1500);
			// After 1.5 seconds of steps the file is still waiting and no row was written.
			assertTrue(pending());
			assertEquals(0, rows("raw_pause", "p1", null));
		} finally {
			ReaderPauseSignal.RecoverForSqlCommand(pause);
		}
		// After the recovery no pause remains.
		assertFalse(ReaderPauseSignal.isPause());
		runUntil(importer, () -> !pending());
		assertEquals(1, rows("raw_pause", "p1", "a"));
	}
}
