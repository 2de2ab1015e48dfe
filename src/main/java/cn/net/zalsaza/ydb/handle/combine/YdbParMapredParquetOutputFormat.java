/*
 * Writes Hive table output as Parquet by forwarding the Hive writer, the plain record writer and
 * the output check to one MapredParquetOutputFormat, with arguments passed through as given.
 * Record type is Void keys with ParquetHiveRecord values, the same as the delegate's, so it can
 * stand in its place.
 */
package cn.net.zalsaza.ydb.handle.combine;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat;
import org.apache.hadoop.hive.serde2.io.ParquetHiveRecord;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.util.Progressable;

public class YdbParMapredParquetOutputFormat extends	FileOutputFormat<Void, ParquetHiveRecord>	implements HiveOutputFormat<Void, ParquetHiveRecord>{

	/**
	 * One delegate per instance; the three overridden methods go through it, while other
	 * FileOutputFormat methods keep their inherited behavior.
	 */
	MapredParquetOutputFormat format = new MapredParquetOutputFormat();
	@Override
	public FileSinkOperator.RecordWriter getHiveRecordWriter(JobConf jc,
			Path finalOutPath, Class<? extends Writable> valueClass,
			boolean isCompressed, Properties tableProperties,
			Progressable progress) throws IOException {
		// finalOutPath, compression flag and table properties reach the delegate unchanged, so
		// file placement and Parquet settings come from it.
		return format.getHiveRecordWriter(jc, finalOutPath, valueClass, isCompressed, tableProperties, progress);
	}

	@Override
	public RecordWriter<Void, ParquetHiveRecord> getRecordWriter(
			FileSystem ignored, JobConf job, String name, Progressable progress)
			throws IOException {
		return format.getRecordWriter(ignored, job, name, progress);
	}

	@Override
	public void checkOutputSpecs(FileSystem ignored, JobConf job)
			throws IOException {
		format.checkOutputSpecs(ignored, job);
	}

}
