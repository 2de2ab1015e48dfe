/*
 * Serializes and deserializes Hive rows by forwarding each call unchanged to one ParquetHiveSerDe
 * held per instance. initialize configures that delegate from the table properties, so it has to
 * run before the other methods for them to return results for this table.
 */
package cn.net.zalsaza.ydb.handle.combine;

import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.Writable;

public class YdbParHiveSerDe extends AbstractSerDe{

	/**
	 * Created with the instance; every call goes to this same delegate, so state set in initialize
	 * is kept here.
	 */
	ParquetHiveSerDe serd = new ParquetHiveSerDe();
	@Override
	public void initialize(Configuration conf, Properties tbl)
			throws SerDeException {
		serd.initialize(conf, tbl);
	}

	@Override
	public Class<? extends Writable> getSerializedClass() {
		return serd.getSerializedClass();
	}

	@Override
	public Writable serialize(Object obj, ObjectInspector objInspector)
			throws SerDeException {
		return serd.serialize(obj, objInspector);
	}

	@Override
	public SerDeStats getSerDeStats() {
		return serd.getSerDeStats();
	}

	@Override
	public Object deserialize(Writable blob) throws SerDeException {
		return serd.deserialize(blob);
	}

	@Override
	public ObjectInspector getObjectInspector() throws SerDeException {
		return serd.getObjectInspector();
	}

}
