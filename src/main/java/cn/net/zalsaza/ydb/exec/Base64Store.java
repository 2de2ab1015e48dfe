/*
 * Prints one line per record of the sequence file given as the first argument: the record's start
 * offset, its Text key and the byte length of its BytesWritable value.
 */
package cn.net.zalsaza.ydb.exec;

import lombok.SneakyThrows;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

public class Base64Store {

	@SneakyThrows
	public static void main(String[] args) {
		FileSystem fs = FileSystem.get(new Configuration());
		SequenceFile.Reader r = new SequenceFile.Reader(fs,
				new Path(args[0]), new Configuration());
		Text v = new Text();
		BytesWritable bytesWritable = new BytesWritable();
		// The position is read before each next call, so the offset printed is where that record
		// begins.
		long p = r.getPosition();
		while (r.next(v, bytesWritable)) {
			System.out.println(p + "," + v.toString() + ","
					+ bytesWritable.getLength());
			p = r.getPosition();
		}
		r.close();

	}

}
