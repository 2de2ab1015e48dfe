package cn.net.zalsaza.ydb.server;

import cn.net.valmedor.TaskInitializer;
import cn.net.zalsaza.ydb.handle.HiveOutputFormatNotSupport;
import cn.net.zalsaza.ydb.handle.YdbImportTextInputFormatWithFileInfo;
import cn.net.zalsaza.ydb.handle.YdbPartionOutputFormat;
import cn.net.zalsaza.ydb.handle.YdbSqlHeartBeat;
import cn.net.zalsaza.ydb.handle.adapter.SparkAdapter;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.ydb.YdbSqlAdapter;

/**
 * The program's start: loads the config, starts Spark in local mode with a HiveContext and the thrift
 * server that hands each statement to the registered adapter, brings up the worker side, registers the
 * SQL functions and tables (YdbSqlHeartBeat.init), makes the tables of the import statement and starts
 * the HTTP server.
 */
public class YdbServer {
	static Logger LOG = Logger.getLogger("zalsaza.YdbServer");

	public static HiveContext start() throws Exception {
		// DataNucleus 3.2 reads java.version as MAJOR.MINOR and registers no type mappings for "17"
		System.setProperty("java.version", "1.8.0_999");
		UniqConfig.initByYamlConf();
		UniqConfig conf = UniqConfig.INSTANCE();
		SparkConf sparkConf = new SparkConf().setAppName("ydb")
				.setMaster(conf.getString("spark.master", "local[4]"))
				.set("spark.driver.host", conf.getString("hive.server2.thrift.bind.host", "127.0.0.1"))
				.set("spark.ui.enabled", "false")
				.set("spark.sql.hive.metastore.jars", System.getProperty("java.class.path"))
				.set("spark.sql.hive.metastore.sharedPrefixes", "java.sql,javax.sql");
		HiveContext hc = new HiveContext(new SparkContext(sparkConf));
		hc.setConf("hive.server2.thrift.bind.host", conf.getString("hive.server2.thrift.bind.host", "127.0.0.1"));
		hc.setConf("hive.server2.thrift.port", String.valueOf(conf.getInt("hive.server2.thrift.port", 10000)));
		SparkAdapter.registerSpark();
		YdbSqlAdapter.startWithContext(hc);
		TaskInitializer.init(new JobConf(hc.sparkContext().hadoopConfiguration()), false);
		YdbSqlHeartBeat.INSTANCE().init();
		// the tables of the import statement (exec.YdbImport, /uploadhdfs): its files' lines in, rows to the importers out
		hc.sql("create table if not exists ydb_loadtxt_withinfo(line string, filepos bigint, filepath string)"
				+ " row format serde 'org.apache.hive.hcatalog.data.JsonSerDe'"
				+ " stored as inputformat '" + YdbImportTextInputFormatWithFileInfo.class.getName() + "'"
				+ " outputformat '" + HiveOutputFormatNotSupport.class.getName() + "'");
		hc.sql("create table if not exists ydbpartion(tablename string, ydbpartion string, ydbcondition string, ydbrow string)"
				+ " stored as inputformat 'org.apache.hadoop.mapred.TextInputFormat'"
				+ " outputformat '" + YdbPartionOutputFormat.class.getName() + "'");
		YdbHttpServer.StartByYa100(conf.getInt("ydb.httpserver.port", 1210), System.getProperty("storm.home"), true);
		LOG.info("ydb started");
		return hc;
	}

	public static void main(String[] args) throws Exception {
		start();
	}
}
