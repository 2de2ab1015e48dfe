package cn.net.zalsaza.ydb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import backtype.storm.utils.Storm_Utils;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class UniqConfigTest {

	@Test
	public void shippedYamlThenHadoopConfWins() throws Exception {
		// the process config is shared by every test of the JVM: start this one from an uninitialised
		// config and put the process config back afterwards
		UniqConfig conf = UniqConfig.INSTANCE();
		Field confcache = UniqConfig.class.getDeclaredField("confcache");
		confcache.setAccessible(true);
		UniqConfig.InitType type = UniqConfig.INIT_TYPE;
		ConfigKVget kv = conf.getStormconf();
		Object cache = confcache.get(conf);
		UniqConfig.INIT_TYPE = UniqConfig.InitType.none;
		try {
			UniqConfig.initByYamlConf();
			// values of the shipped ydb.yaml
			String path = String.valueOf(Storm_Utils.readYdbConf().get("ydb.hdfs.path"));
			assertTrue(path, path.endsWith("data/ydb"));
			assertTrue(conf.isGreenMode());
			assertEquals(path, conf.ydbPath());
			assertEquals(10010, conf.getInt("hive.server2.thrift.port", 10000));
			assertEquals(30, UniqConfig.HeartBeatSec());
			assertEquals(51110, UniqConfig.SlaveMinPort());
			// the SQL heartbeat cannot pass here: the SQL check must not end the program
			assertFalse(conf.isCheckSqlMiss());
			// absent keys: the defaults written in UniqConfig, some derived from present keys
			assertEquals(32, conf.YdbTaskServerPral());
			assertEquals(path + "/index", conf.TableBasePath());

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
		} finally {
			synchronized (conf.lock) {
				UniqConfig.INIT_TYPE = type;
				conf.stormconf = kv;
				confcache.set(conf, cache);
				conf.doclistBufferSize.set(-1);
			}
		}
	}
}
