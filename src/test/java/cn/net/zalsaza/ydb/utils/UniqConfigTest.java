package cn.net.zalsaza.ydb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class UniqConfigTest {

	@Test
	public void shippedYamlThenHadoopConfWins() {
		UniqConfig.initByYamlConf();
		UniqConfig conf = UniqConfig.INSTANCE();
		// values of the shipped ydb.yaml
		assertTrue(conf.isGreenMode());
		assertEquals("data/ydb", conf.ydbPath());
		assertEquals(10010, conf.getInt("hive.server2.thrift.port", 10000));
		assertEquals(30, UniqConfig.HeartBeatSec());
		assertEquals(51110, UniqConfig.SlaveMinPort());
		// absent keys: the defaults written in UniqConfig, some derived from present keys
		assertEquals(32, conf.YdbTaskServerPral());
		assertEquals("data/ydb/index", conf.TableBasePath());

		Configuration hadoop = new Configuration(false);
		hadoop.set("ydb.green.mode", "true");
		hadoop.set("ydb.hdfs.path", "data/other");
		UniqConfig.initByHadoopConf(hadoop);
		assertEquals("data/other", conf.ydbPath());

		// yaml ranks below a Hadoop conf: a later yaml init changes nothing
		Map<String, Object> yaml = new HashMap<String, Object>();
		yaml.put("ydb.hdfs.path", "data/yaml-again");
		UniqConfig.initByYamlMapConf(yaml);
		assertEquals("data/other", conf.ydbPath());
	}
}
