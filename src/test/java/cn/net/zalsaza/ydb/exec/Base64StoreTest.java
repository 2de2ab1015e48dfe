package cn.net.zalsaza.ydb.exec;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Base64StoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsOffsetNameAndLengthOfEachRecord() throws Exception {
		final File f = new File(tmp.getRoot(), "store.seq");
		Configuration conf = new Configuration();
		SequenceFile.Writer w = SequenceFile.createWriter(FileSystem.getLocal(conf), conf, new Path(f.getPath()), Text.class,
				BytesWritable.class);
		// getLength before each append is the offset where that record starts; before the first it
		// already includes the file header.
		long first = w.getLength();
		w.append(new Text("a.txt"), new BytesWritable(new byte[3]));
		long second = w.getLength();
		w.append(new Text("b.txt"), new BytesWritable(new byte[10]));
		w.close();

		String out = MainRun.out(() -> Base64Store.main(new String[] { "file://" + f.getPath() }));

		// With values of 3 and 10 bytes the expected output is two lines, first,a.txt,3 and
		// second,b.txt,10.
		assertEquals(first + ",a.txt,3\n" + second + ",b.txt,10\n", out);
	}
}
