package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.ydb.server.reader.ImportReader;
import cn.net.zalsaza.ydb.server.reader.YdbParse;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.log4j.Logger;

/**
 * Reads a Kafka topic; each message is a JSON row or an array of rows (YdbParse.parseJson). Keys,
 * each with the reader's suffix: bootstrap.servers, kafka.topic, kafka.group.id (default
 * "ydb_reader" + suffix), kafka.auto.offset.reset (default earliest).
 *
 * Offsets are committed by hand, after the importer committed its log: every
 * ydb.realtime.kafka.commit.intervel messages or ydb.realtime.kafka.timeout.sync.ms, on a read
 * that finds nothing when kafka.readtimout.commit, and when partitions are taken away when
 * kafka.rebalancing.commit. Each commit updates KafkaMonitor. "pause kafka N" stops reading for
 * N seconds (ImportReader.pauseKafka).
 */
public class KafkaReader implements ImportReader.Source {
	static Logger LOG = Logger.getLogger("zalsaza.KafkaReader");

	private final String topic;
	private final String table;
	private final ImportReader reader;
	private final KafkaConsumer<String, String> consumer;
	private final KafkaConsumer<String, String> consumer_stat;
	private final ArrayList<TopicPartition> partitions = new ArrayList<TopicPartition>();
	private long uncommitted = 0;
	private long lastCommit = MillisecondClock.CLOCK.now();

	private static Properties props(String suffix, ConfigKVget conf, String group) {
		Properties props = new Properties();
		props.put("bootstrap.servers", ImportReader.conf(conf, "bootstrap.servers", suffix, "127.0.0.1:9092"));
		props.put("group.id", group);
		props.put("enable.auto.commit", "false");
		props.put("auto.offset.reset", ImportReader.conf(conf, "kafka.auto.offset.reset", suffix, "earliest"));
		props.put("session.timeout.ms", "30000");
		props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		return props;
	}

	public KafkaReader(String suffix, ConfigKVget conf, int readerIndex, int readerCount, String table, ImportReader reader) {
		this.topic = ImportReader.conf(conf, "kafka.topic", suffix, "ydb" + suffix);
		this.table = table;
		this.reader = reader;
		String group = ImportReader.conf(conf, "kafka.group.id", suffix, "ydb_reader" + suffix);
		this.consumer = new KafkaConsumer<String, String>(props(suffix, conf, group));
		this.consumer_stat = new KafkaConsumer<String, String>(props(suffix, conf, group + "_stat"));
		this.consumer.subscribe(Arrays.asList(topic), new ConsumerRebalanceListener() {
			@Override
			public void onPartitionsRevoked(Collection<TopicPartition> revoked) {
				if (UniqConfig.INSTANCE().kafkaRebalancCommit()) {
					commit("rebalance");
				}
			}

			@Override
			public void onPartitionsAssigned(Collection<TopicPartition> assigned) {
				synchronized (partitions) {
					partitions.clear();
					partitions.addAll(assigned);
					consumer_stat.assign(new ArrayList<TopicPartition>(assigned));
				}
				LOG.info("assigned " + assigned);
			}
		});
	}

	@Override
	public String toString() {
		return "kafka " + topic;
	}

	/**
	 * Makes what was read durable, then commits the offsets of the rows read so far.
	 */
	private void commit(String tag) {
		boolean any = uncommitted > 0;
		if (any) {
			reader.commit("addlog_kafka_" + tag);
			consumer.commitSync();
			uncommitted = 0;
		}
		lastCommit = MillisecondClock.CLOCK.now();
		if (any || tag.equals("interval")) {
			synchronized (partitions) {
				KafkaMonitor.update(partitions, consumer, consumer_stat);
			}
		}
	}

	@Override
	public List<YdbParse> read() {
		long now = MillisecondClock.CLOCK.now();
		if (uncommitted >= UniqConfig.INSTANCE().logKafkaCommitIntervel()
				|| now - lastCommit >= UniqConfig.INSTANCE().logkafkaSyncTimelen()) {
			commit("interval");
		}
		if (ImportReader.isKafkaPause()) {
			commit("pause");
			return null;
		}
		ConsumerRecords<String, String> records = consumer.poll(100);
		if (records.isEmpty()) {
			if (UniqConfig.INSTANCE().kafkaReadTimeoutCommit()) {
				commit("timeout");
			}
			return null;
		}
		ArrayList<YdbParse> rtn = new ArrayList<YdbParse>(records.count());
		for (ConsumerRecord<String, String> r : records) {
			rtn.add(YdbParse.parseJson(String.valueOf(r.value()), table, "-", null));
		}
		uncommitted += rtn.size();
		return reader.aheadLog(rtn);
	}
}
