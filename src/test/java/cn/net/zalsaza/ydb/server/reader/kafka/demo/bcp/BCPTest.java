package cn.net.zalsaza.ydb.server.reader.kafka.demo.bcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BCP and BCPOneLine without -tp kafka: the generated rows go to the -f file of the Hadoop file
 * system (here the local one), one JSON row per line.
 */
public class BCPTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void bcpWritesTenBatchesOfAThousandRowsPerN() throws Exception {
		File f = new File(tmp.getRoot(), "out/bcp.json");
		BCP.main(new String[] { "-n", "1", "-f", "file://" + f.getPath() });
		List<String> rows = lines(f);
		assertEquals(10 * 1000, rows.size());
		JSONObject first = new JSONObject(rows.get(0));
		JSONObject second = new JSONObject(rows.get(1));
		// rows of one group share the batch fields and the group's ids, each row has its own ID
		assertEquals(first.getString("SRC_IP"), second.getString("SRC_IP"));
		assertEquals(first.getString("SRC_IPID"), second.getString("SRC_IPID"));
		assertTrue(first.getString("SRC_IPID").startsWith(first.getString("SRC_IP") + "7"));
		assertTrue(first.getString("ID").startsWith("70"));
		assertEquals(11, first.getString("CALLING_NUM").length());
		assertTrue(first.get("TIME") instanceof Integer);
	}

	@Test
	public void bcpOneLineWritesNRows() throws Exception {
		File f = new File(tmp.getRoot(), "out/oneline.json");
		BCPOneLine.main(new String[] { "-n", "3", "-f", "file://" + f.getPath() });
		List<String> rows = lines(f);
		assertEquals(3, rows.size());
		for (String r : rows) {
			JSONObject row = new JSONObject(r);
			assertTrue(row.getString("LOCATION").matches("W9999000000\\d{4}"));
			assertTrue(row.has("AUTHACCOUNT") && row.has("CAPTURE_TIME"));
		}
	}
}
