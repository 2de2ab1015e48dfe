/*
 * Writes three files of four distinct lines each and records the path and byte offset every line
 * should carry. It then reads the folder back through the input format made by name, and compares
 * the two maps. The folder reaches the format only through the import statement set under
 * ydb.adapter.sql. Because each line is unique, a map from line to "path@offset" catches missing,
 * moved and repeated records.
 */
package cn.net.zalsaza.ydb.handle;

import static org.junit.Assert.assertEquals;

import cn.net.zalsaza.ydb.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The table ydb_loadtxt_withinfo reads through YdbImportTextInputFormatWithFileInfo: the folder
 * comes from the Ylocation('...') of the import statement the SQL service runs, and every line
 * comes out as JSON with its file and position.
 */
public class YdbImportInputFormatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@SuppressWarnings("unchecked")
	@Test
	public void eachLineComesWithItsFileAndPosition() throws Exception {
		File dir = tmp.newFolder("import");
		Map<String, String> expected = new HashMap<String, String>();
		for (int f = 0; f < 3; f++) {
			File file = new File(dir, "data" + f + ".txt");
			StringBuilder sb = new StringBuilder();
			for (int l = 0; l < 4; l++) {
				String line = "f" + f + ",行" + l;
				// The offset is the UTF-8 byte length of the text before the line in its file:
				// "f0,行0" is 7 bytes, since 行 takes three, so with its newline the second line
				// starts at 8.
				expected.put(line, new Path(file.toURI()).toString() + "@" + sb.toString().getBytes(StandardCharsets.UTF_8).length);
				sb.append(line).append('\n');
			}
			Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		}

		JobConf job = new JobConf();
		// the statement YdbImport sends, as the SQL service hands it to the job
		job.set("ydb.adapter.sql", " insert   table ydbpartion  select 't1', '3000w', '', YROW(  's1@json',line    )"
				+ " from ydb_loadtxt_withinfo where Ylocation('" + dir.toURI() + "')");
		// Made through ReflectionUtils with the job, as a job would create an input format named
		// on a table, so the format sees the job's settings.
		InputFormat<LongWritable, Text> format = (InputFormat<LongWritable, Text>) ReflectionUtils.newInstance(
				job.getClassByName("cn.net.zalsaza.ydb.handle.YdbImportTextInputFormatWithFileInfo"), job);

		Map<String, String> read = new HashMap<String, String>();
		// numSplits 1 is only a hint; every returned split is read.
		for (InputSplit s : format.getSplits(job, 1)) {
			RecordReader<LongWritable, Text> r = format.getRecordReader(s, job, Reporter.NULL);
			LongWritable k = r.createKey();
			Text v = r.createValue();
			while (r.next(k, v)) {
				JSONObject jo = new JSONObject(v.toString());
				String before = read.put(jo.getString("line"), jo.getString("filepath") + "@" + jo.getLong("filepos"));
				// put returns null only if the line had not been read before, so no record may
				// come out twice.
				assertEquals(null, before);
			}
			r.close();
		}
		assertEquals(expected, read);
	}
}
