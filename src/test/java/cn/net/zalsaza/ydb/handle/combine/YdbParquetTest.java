/*
 * Round-trips three rows through Parquet. The SerDe serializes each row under a standard struct
 * inspector, and the output format's Hive record writer writes it to one file. Hive's
 * MapredParquetInputFormat reads the file back for the same SerDe to deserialize. On the write
 * side, column names and types reach the SerDe as table properties; on the read side, they are set
 * on the job along with the read column projection. Each value is turned back into a plain Java
 * object so the read rows can equal the rows written.
 */
package cn.net.zalsaza.ydb.handle.combine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A table stored "row format serde YdbParHiveSerDe ... outputformat YdbParMapredParquetOutputFormat":
 * rows go through the SerDe into the output format's Hive record writer (as Hive's FileSinkOperator
 * does), and come back through Hive's MapredParquetInputFormat and the same SerDe.
 */
public class YdbParquetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rowsWrittenAsParquetReadBack() throws Exception {
		Properties table = new Properties();
		table.setProperty(serdeConstants.LIST_COLUMNS, "id,name,score");
		table.setProperty(serdeConstants.LIST_COLUMN_TYPES, "int:string:double");
		JobConf job = new JobConf();
		// 000000_0 has the form of a Hive task output file name.
		Path file = new Path(new File(tmp.getRoot(), "000000_0").toURI());

		AbstractSerDe serde = (AbstractSerDe) ReflectionUtils.newInstance(
				job.getClassByName("cn.net.zalsaza.ydb.handle.combine.YdbParHiveSerDe"), job);
		serde.initialize(job, table);
		HiveOutputFormat<?, ?> out = (HiveOutputFormat<?, ?>) ReflectionUtils.newInstance(
				job.getClassByName("cn.net.zalsaza.ydb.handle.combine.YdbParMapredParquetOutputFormat"), job);

		StructObjectInspector rowOI = ObjectInspectorFactory.getStandardStructObjectInspector(
				Arrays.asList("id", "name", "score"),
				Arrays.<ObjectInspector>asList(PrimitiveObjectInspectorFactory.javaIntObjectInspector,
						PrimitiveObjectInspectorFactory.javaStringObjectInspector,
						PrimitiveObjectInspectorFactory.javaDoubleObjectInspector));
		// The rows hold a non-ASCII string, a null string and a null double, so UTF-8 text and
		// nulls must both survive.
		List<List<Object>> rows = Arrays.asList(Arrays.<Object>asList(1, "甲", 1.5),
				Arrays.<Object>asList(2, "b", null), Arrays.<Object>asList(3, null, -2.0));

		// The value class comes from the SerDe; false means the output is not compressed.
		FileSinkOperator.RecordWriter w = out.getHiveRecordWriter(job, file, serde.getSerializedClass(),
				false, table, Reporter.NULL);
		for (List<Object> row : rows) {
			w.write(serde.serialize(row, rowOI));
		}
		// close(false) is a normal close, not an abort, so the file is complete before it is read.
		w.close(false);

		// The Parquet reader gets its schema from the job configuration.
		job.set(serdeConstants.LIST_COLUMNS, "id,name,score");
		job.set(serdeConstants.LIST_COLUMN_TYPES, "int:string:double");
		// the columns a table scan reads, as Hive's TableScanOperator pushes them
		ColumnProjectionUtils.appendReadColumns(job, Arrays.asList(0, 1, 2), Arrays.asList("id", "name", "score"));
		long len = file.getFileSystem(job).getFileStatus(file).getLen();
		// One split covers the whole file, with no host list.
		RecordReader<Void, ArrayWritable> r = new MapredParquetInputFormat().getRecordReader(
				new FileSplit(file, 0, len, (String[]) null), job, Reporter.NULL);
		StructObjectInspector readOI = (StructObjectInspector) serde.getObjectInspector();
		List<List<Object>> back = new ArrayList<List<Object>>();
		Void k = r.createKey();
		ArrayWritable v = r.createValue();
		while (r.next(k, v)) {
			Object row = serde.deserialize(v);
			List<Object> vals = new ArrayList<Object>();
			for (StructField f : readOI.getAllStructFieldRefs()) {
				// Each field is read through its own inspector and converted to a plain Java
				// object, so rows compare as Integer, String and Double.
				vals.add(((PrimitiveObjectInspector) f.getFieldObjectInspector())
						.getPrimitiveJavaObject(readOI.getStructFieldData(row, f)));
			}
			back.add(vals);
		}
		r.close();
		assertEquals(rows, back);
	}
}
