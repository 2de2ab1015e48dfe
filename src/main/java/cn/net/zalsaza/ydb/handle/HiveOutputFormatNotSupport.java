/*
 * Every Hive write path for these tables ends in an IOException: both writer factories throw
 * rather than return a writer, and the output check throws rather than pass. The message names the
 * target path or file name where the call gives one, so the failed insert shows which table output
 * was refused.
 */
package cn.net.zalsaza.ydb.handle;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator.RecordWriter;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Progressable;

/**
 * Output format of the ydb tables YdbRawStore serves: they are written through the ydb import
 * and SQL, never by Hive, so every write is refused.
 */
public class HiveOutputFormatNotSupport<K extends WritableComparable, V extends Writable>
		implements HiveOutputFormat<K, V> {

	@Override
	public RecordWriter getHiveRecordWriter(JobConf jc, Path finalOutPath,
			Class<? extends Writable> valueClass, boolean isCompressed,
			Properties tableProperties, Progressable progress) throws IOException {
		throw new IOException("ydb table can not be written by hive: " + finalOutPath);
	}

	@Override
	public org.apache.hadoop.mapred.RecordWriter<K, V> getRecordWriter(FileSystem ignored,
			JobConf job, String name, Progressable progress) throws IOException {
		throw new IOException("ydb table can not be written by hive: " + name);
	}

	/**
	 * Throwing here as well means the output check itself fails, rather than passing a job whose
	 * writers would then fail.
	 */
	@Override
	public void checkOutputSpecs(FileSystem ignored, JobConf job) throws IOException {
		throw new IOException("ydb table can not be written by hive");
	}
}
