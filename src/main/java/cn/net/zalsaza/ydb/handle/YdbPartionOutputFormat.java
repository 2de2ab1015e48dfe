package cn.net.zalsaza.ydb.handle;

import cn.net.valmedor.ExecutorStats;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator.RecordWriter;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;

/**
 * Output of the ydbpartion table, which the import statement writes ("insert into table ydbpartion
 * select 'table', 'partition', 'condition', YROW(...) from ydb_loadtxt_withinfo where
 * Ylocation('dir')": exec.YdbImport, /uploadhdfs). Each row (tablename, ydbpartion, condition, the
 * row as JSON) becomes one JSON line that names its table and partition; the condition is not
 * written, the importer has no use for it. A task's lines go to a ydbtmp_ file in the raw-data folder
 * of one import task, renamed to ydbtxt_ when the task ends, as /insert leaves its files, and the
 * readers import it from there. Nothing is left at the output path Hive gives.
 */
public class YdbPartionOutputFormat<K extends WritableComparable, V extends Writable> implements HiveOutputFormat<K, V> {
	private static Logger LOG = Logger.getLogger("zalsaza.YdbPartionOutputFormat");

	@Override
	public RecordWriter getHiveRecordWriter(JobConf jc, Path finalOutPath, Class<? extends Writable> valueClass,
			boolean isCompressed, Properties tableProperties, Progressable progress) throws IOException {
		final FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		String rawdata = String.valueOf(UniqConfig.INSTANCE().getStormconf().get(UniqConfig.YDB_PARSER_CLASS_PATH));
		int task = (int) (Math.random() * 1000000) % ExecutorStats.slotCount();
		String tm = DateFormatUtils.DateFormat.get_yyyyMMddHHmmss().format(new Date(System.currentTimeMillis()));
		CRC32 crc = new CRC32();
		crc.update(UUID.randomUUID().toString().getBytes());
		Path dir = new Path(rawdata, String.valueOf(task));
		final Path tmp = new Path(dir, "ydbtmp_ydbpartion_" + tm + "_" + crc.getValue());
		final Path file = new Path(dir, "ydbtxt_ydbpartion_" + tm + "_" + crc.getValue());
		fs.mkdirs(dir);
		final FSDataOutputStream out = fs.create(tmp);
		return new RecordWriter() {
			@Override
			public void write(Writable w) throws IOException {
				// LazySimpleSerDe's line: the columns split by \001, the JSON row last
				String[] cols = w.toString().split("\001", 4);
				if (cols.length < 4 || cols[3].equals("\\N")) {
					return;
				}
				JSONObject row = new JSONObject(cols[3]);
				row.put("tablename", cols[0]);
				row.put("ydbpartion", cols[1]);
				out.write((row.toString() + "\n").getBytes("utf-8"));
			}

			@Override
			public void close(boolean abort) throws IOException {
				out.close();
				if (abort) {
					fs.delete(tmp, false);
				} else {
					if (!fs.rename(tmp, file)) {
						throw new IOException("ydbpartion rename failed " + tmp + " -> " + file);
					}
					LOG.info("ydbpartion rows in " + file);
				}
			}
		};
	}

	@Override
	public org.apache.hadoop.mapred.RecordWriter<K, V> getRecordWriter(FileSystem ignored, JobConf job, String name,
			Progressable progress) throws IOException {
		throw new IOException("ydbpartion is written through Hive only: " + name);
	}

	@Override
	public void checkOutputSpecs(FileSystem ignored, JobConf job) throws IOException {
	}
}
