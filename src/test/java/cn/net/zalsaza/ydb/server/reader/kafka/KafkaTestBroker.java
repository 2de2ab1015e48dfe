package cn.net.zalsaza.ydb.server.reader.kafka;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.utils.SystemTime$;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.protocol.SecurityProtocol;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import scala.Option;

/**
 * The in-process Kafka 0.9.0.1 broker with its ZooKeeper shared by the Kafka tests: both on
 * 127.0.0.1 on free ports with temporary folders, started on first use and stopped when the JVM
 * ends. Topics are created on first use
 * (one partition) or with createTopic.
 */
public class KafkaTestBroker {
	private static String servers = null;

	/** bootstrap.servers of the running broker, starting it first if needed. */
	public static synchronized String servers() throws Exception {
		if (servers == null) {
			final File dir = Files.createTempDirectory("ydbkafka").toFile();
			final ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500);
			final NIOServerCnxnFactory factory = new NIOServerCnxnFactory();
			factory.configure(new InetSocketAddress("127.0.0.1", 0), 64);
			factory.startup(zk);

			Properties p = new Properties();
			p.put("zookeeper.connect", "127.0.0.1:" + factory.getLocalPort());
			p.put("broker.id", "0");
			p.put("listeners", "PLAINTEXT://127.0.0.1:0");
			p.put("log.dirs", new File(dir, "kafka").getAbsolutePath());
			p.put("num.partitions", "1");
			p.put("offsets.topic.replication.factor", "1");
			p.put("offsets.topic.num.partitions", "1");
			p.put("group.min.session.timeout.ms", "1000");
			p.put("controlled.shutdown.enable", "false");
			p.put("log.cleaner.enable", "false");
			final KafkaServer kafka = new KafkaServer(KafkaConfig.fromProps(p), SystemTime$.MODULE$, Option.<String>empty());
			kafka.startup();
			servers = "127.0.0.1:" + kafka.boundPort(SecurityProtocol.PLAINTEXT);
			Runtime.getRuntime().addShutdownHook(new Thread("KafkaTestBroker_stop") {
				@Override
				public void run() {
					kafka.shutdown();
					kafka.awaitShutdown();
					factory.shutdown();
					FileUtils.deleteQuietly(dir);
				}
			});
		}
		return servers;
	}

	/** Creates the topic (auto-created on first use) and waits until it has its leader. */
	public static void createTopic(String topic) throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", servers());
		p.put("retry.backoff.ms", "100");
		p.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		p.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		KafkaProducer<String, String> producer = new KafkaProducer<String, String>(p);
		try {
			producer.partitionsFor(topic);
		} finally {
			producer.close();
		}
	}
}
