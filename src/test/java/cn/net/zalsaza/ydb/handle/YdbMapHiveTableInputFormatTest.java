/*
 * Builds a one-partition native table once for the class, then checks it from two sides. One is
 * YdbRawStore's metastore view of its columns, input format and partition key. The other is a scan
 * through YdbMapHiveTableInputFormat and Ya100Serde. job builds the JobConf a Spark scan would
 * carry. scan picks the split served by this process and turns each row into "name=age", sorted so
 * the native side's row order does not matter. A scan whose native statement names an unknown
 * column must surface as an IOException from the reader.
 */
package cn.net.zalsaza.ydb.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.ConfigInitializer;
import cn.net.valmedor.CreateSqlValidator;
import cn.net.valmedor.HiveInputSplit;
import cn.net.valmedor.PartitionPath;
import cn.net.valmedor.SchemaWriterSession;
import cn.net.valmedor.StorageTestSupport;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A native table written through the storage code: the metastore store describes it, and a
 * YSQL scan reads its rows through the input format (which starts this process's worker) and
 * Ya100Serde.
 */
public class YdbMapHiveTableInputFormatTest {
	static final String TABLE = "rs_scan";

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.base();
		StringBuffer exp = new StringBuffer();
		// CreateSqlValidator fills exp from the create statement; that text is written to the
		// table's schema path before the IndexSchema of partition p1 is loaded.
		CreateSqlValidator.validate("create table " + TABLE + "(" + StorageTestSupport.COLUMNS + ")", exp);
		File schemaFile = new File(CachePathResolver.schemaPath(TABLE));
		schemaFile.getParentFile().mkdirs();
		Files.write(schemaFile.toPath(), exp.toString().getBytes(StandardCharsets.UTF_8));
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(TABLE, "p1"));
		// Shard 0 of partition p1 is opened for writing; sync after the three rows is what a
		// reader relies on to see them.
		SchemaWriterSession s = SolrCoreCache.INSTANCE().getRealTime(PartitionPath.shardPath(TABLE, "p1", 0), schema, OPENTYPE.forwrite);
		s.write(StorageTestSupport.row("a", 1));
		s.write(StorageTestSupport.row("b", 2));
		s.write(StorageTestSupport.row("c", 3));
		s.sync();
	}

	@Test
	public void rawStoreDescribesTheNativeTable() throws Exception {
		YdbRawStore store = new YdbRawStore();
		Table t = store.getTable("default", TABLE);
		List<String> cols = new ArrayList<String>();
		for (FieldSchema f : t.getSd().getCols()) {
			cols.add(f.getName() + ":" + f.getType());
		}
		assertEquals("[name:string, age:bigint]", cols.toString());
		assertEquals(YdbMapHiveTableInputFormat.class.getName(), t.getSd().getInputFormat());
		// ydbpartion is the partition key, the same column the scans filter on.
		assertEquals("ydbpartion", t.getPartitionKeys().get(0).getName());
		// getTables takes a pattern with *, so rs_* matches the table and other_* does not.
		assertTrue(store.getTables("default", "rs_*").contains(TABLE));
		assertTrue(!store.getTables("default", "other_*").contains(TABLE));
	}

	/** The job of a Spark scan of the table whose YSQL carries the native statement. */
	static JobConf job(String nativeSql) {
		JobConf job = new JobConf(false);
		// JobConf(false) loads no Hadoop default resources, so the job holds only these copied
		// service keys and the settings below.
		for (String k : new String[] { "ydb.green.mode", "ydb.hdfs.path", UniqConfig.YDB_PARSER_CLASS_PATH }) {
			job.set(k, UniqConfig.INSTANCE().getString(k, null));
		}
		job.set("spark.master", "local[1]");
		// The YSQL call carries the native statement as its second argument; the outer select
		// names the columns that the serde settings below describe.
		job.set(ConfigInitializer.QUERY_KEY, "select name,age from " + TABLE + " where YSQL('from " + TABLE + "','" + nativeSql + "','segment')");
		job.set("columns", "name,age");
		job.set("columns.types", "string:bigint");
		return job;
	}

	/** The rows of this process's split, as Ya100Serde gives them. */
	static List<String> scan(JobConf job) throws Exception {
		YdbMapHiveTableInputFormat format = new YdbMapHiveTableInputFormat();
		HiveInputSplit mine = null;
		for (InputSplit s : format.getSplits(job, 1)) {
			HiveInputSplit h = (HiveInputSplit) s;
			// Only the split whose pid and port match this JVM's worker is read; the port is
			// SlaveMinPort plus SlavePort.
			if (h.pid.equals(YdbWorkInfo.pid()) && h.port == UniqConfig.SlaveMinPort() + UniqConfig.SlavePort()) {
				mine = h;
			}
		}
		assertTrue(mine != null);
		Ya100Serde serde = new Ya100Serde();
		Properties tbl = new Properties();
		tbl.setProperty("columns", job.get("columns"));
		tbl.setProperty("columns.types", job.get("columns.types"));
		serde.initialize(job, tbl);
		RecordReader<LongWritable, Ya100WriteableBase> reader = format.getRecordReader(mine, job, Reporter.NULL);
		LongWritable key = reader.createKey();
		Ya100WriteableBase value = reader.createValue();
		List<String> rows = new ArrayList<String>();
		try {
			while (reader.next(key, value)) {
				List<?> row = (List<?>) serde.deserialize(value);
				// The name value is unwrapped through StringInspector, while age prints as it is,
				// giving entries such as "a=1".
				rows.add(Ya100Serde.StringInspector.getPrimitiveJavaObject(row.get(0)) + "=" + row.get(1));
			}
		} finally {
			reader.close();
		}
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void ysqlScanReadsTheRowsThroughTheWorker() throws Exception {
		assertEquals("[a=1, b=2, c=3]", scan(job("select name,age from " + TABLE + " where ydbpartion='p1'")).toString());
	}

	@Test
	public void aFailedExportIsTheReadersError() throws Exception {
		try {
			// nosuch is not a column of the table, so the native export fails and the reader must
			// throw rather than return no rows.
			scan(job("select name,age from " + TABLE + " where ydbpartion='p1' and nosuch='x'"));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("ydb export failed"));
		}
	}
}
