/*
 * Drives the combining input format the way Spark's HadoopRDD does. The format is created by class
 * name and asked for splits; each split is serialized, read into a fresh instance, and that copy
 * is read through a record reader. writeFiles returns every written line sorted, and readAll
 * collects one split's lines. This lets the sorted union of all splits be compared with what was
 * written. The splits' byte lengths must also add up to the size of all files.
 */
package cn.net.zalsaza.ydb.handle.combine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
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
 * YdbCombineInputFormat as Spark's HadoopRDD uses an input format named on a table: made by name,
 * getSplits on the job, each split shipped (write/readFields) and read through its record reader.
 */
public class YdbCombineInputFormatTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static List<String> writeFiles(File dir, int files, int lines) throws Exception {
		List<String> all = new ArrayList<String>();
		for (int f = 0; f < files; f++) {
			StringBuilder sb = new StringBuilder();
			for (int l = 0; l < lines; l++) {
				String line = "file" + f + "_line" + l;
				sb.append(line).append('\n');
				all.add(line);
			}
			Files.write(new File(dir, "part-" + f + ".txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Sorted so the comparison does not depend on how files are grouped into splits.
		Collections.sort(all);
		return all;
	}

	static List<String> readAll(InputFormat<LongWritable, Text> format, InputSplit split, JobConf job) throws Exception {
		List<String> lines = new ArrayList<String>();
		RecordReader<LongWritable, Text> r = format.getRecordReader(split, job, Reporter.NULL);
		LongWritable k = r.createKey();
		Text v = r.createValue();
		while (r.next(k, v)) {
			lines.add(v.toString());
		}
		r.close();
		return lines;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void smallFilesCombineAndEveryLineIsReadOnce() throws Exception {
		File dir = tmp.newFolder("in");
		// Five files of twenty lines, each line naming its file and number, so every line is
		// unique.
		List<String> expected = writeFiles(dir, 5, 20);
		JobConf job = new JobConf();
		FileInputFormat.setInputPaths(job, dir.toURI().toString());
		InputFormat<LongWritable, Text> format = (InputFormat<LongWritable, Text>) ReflectionUtils.newInstance(
				job.getClassByName("cn.net.zalsaza.ydb.handle.YdbCombineInputFormat"), job);

		// one executor with one core (local mode), two splits per core: five files deal into two splits
		InputSplit[] splits = format.getSplits(job, 1);
		// Five files in two splits means at least one split combines several files.
		assertEquals(2, splits.length);
		long total = 0;
		for (File f : dir.listFiles()) {
			total += f.length();
		}
		// The split lengths together must equal the bytes on disk.
		assertEquals(total, splits[0].getLength() + splits[1].getLength());

		List<String> read = new ArrayList<String>();
		for (InputSplit s : splits) {
			// shipped to the executor the way Hadoop writables travel
			DataOutputBuffer out = new DataOutputBuffer();
			s.write(out);
			// A new instance of the same split class, filled by readFields, is what an executor
			// would receive.
			InputSplit copy = (InputSplit) ReflectionUtils.newInstance(s.getClass(), job);
			DataInputBuffer in = new DataInputBuffer();
			in.reset(out.getData(), out.getLength());
			copy.readFields(in);
			assertEquals(s.getLength(), copy.getLength());
			// The copy's path must lie under the input folder; the folder URI's trailing slash is
			// removed before the prefix check.
			assertTrue(((FileSplit) copy).getPath().toString().startsWith(dir.toURI().toString().replaceAll("/$", "")));
			read.addAll(readAll(format, copy, job));
		}
		Collections.sort(read);
		assertEquals(expected, read);
	}
}
