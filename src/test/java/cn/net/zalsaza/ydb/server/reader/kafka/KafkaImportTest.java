/*
 * Runs the Kafka reader against the in-process broker in the same way: messages are produced on a
 * topic, an importer configured for that topic is stepped with the RawDataImportTest helpers, and
 * rows are counted in shard 0. Each test uses its own topic and table. The reader's consumer group
 * is ydb_reader_ followed by the topic, and the lag check reuses that group to read the committed
 * position. The lag and the pause are read and set through static calls on KafkaMonitor and
 * ImportReader.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.server.reader.ImportReader;
import cn.net.zalsaza.ydb.server.reader.RawDataImportTest;
import cn.net.zalsaza.ydb.utils.UniqConfigKv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.Test;

/**
 * The Kafka reader as YdbReaderTask runs it (YdbImport.nextTuple in a loop) against the in-process
 * broker: JSON messages are imported into the shard of reader 0 of their partition.
 */
public class KafkaImportTest {

	/**
	 * Sends each value without a key and waits on get, so every message is acknowledged before the
	 * next is sent and before the test reads.
	 */
	static void produce(String topic, String... values) throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", KafkaTestBroker.servers());
		p.put("retry.backoff.ms", "100");
		p.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		p.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		KafkaProducer<String, String> producer = new KafkaProducer<String, String>(p);
		for (String v : values) {
			producer.send(new ProducerRecord<String, String>(topic, v)).get();
		}
		producer.close();
	}

	static String row(String name, int age) {
		// Every row goes to partition p1.
		return "{\"name\":\"" + name + "\",\"age\":" + age + ",\"ydbpartion\":\"p1\"}";
	}

	static YdbImport importer(String table, String topic) throws Exception {
		HashMap<String, Object> conf = new HashMap<String, Object>();
		conf.put("ydb.reader.read.class", "kafka");
		conf.put("ydb.reader.tablename", table);
		conf.put("bootstrap.servers", KafkaTestBroker.servers());
		conf.put("kafka.topic", topic);
		// The group id is derived from the topic; the lag check opens a consumer in this same
		// group.
		conf.put("kafka.group.id", "ydb_reader_" + topic);
		return new YdbImport("", new UniqConfigKv.HashMapKVget(conf), 0, 1);
	}

	static KafkaConsumer<String, String> consumer(String group) throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", KafkaTestBroker.servers());
		p.put("group.id", group);
		// Auto commit is off, so these consumers only read positions and never move the group's
		// offsets.
		p.put("enable.auto.commit", "false");
		p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		p.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		return new KafkaConsumer<String, String>(p);
	}

	@Test
	public void rowsOfATopicAreImportedAndTheMonitorReportsTheLag() throws Exception {
		RawDataImportTest.table("kafka_rows");
		// Three messages: one row, a message that isn't JSON and yields nothing, and an array of
		// two rows, so three rows in all.
		produce("ydb_kafka_rows", row("a", 1), "not json", "[" + row("b", 2) + "," + row("c", 3) + "]");
		YdbImport importer = importer("kafka_rows", "ydb_kafka_rows");
		// Steps until the shard holds those three rows.
		RawDataImportTest.runUntil(importer, () -> RawDataImportTest.rows("kafka_rows", "p1", null) == 3);
		assertEquals(1, RawDataImportTest.rows("kafka_rows", "p1", "b"));
		// the reader committed its offsets and updated the monitor: nothing left to read
		assertTrue(KafkaMonitor.getMonitor(), KafkaMonitor.getMonitor().contains("ydb_kafka_rows:1@{0=3-3=0(-%@-:-@0)}"));

		// two more rows not yet read: the reader group's committed position against the end
		produce("ydb_kafka_rows", row("d", 4), row("e", 5));
		TopicPartition tp = new TopicPartition("ydb_kafka_rows", 0);
		KafkaConsumer<String, String> group = consumer("ydb_reader_ydb_kafka_rows");
		KafkaConsumer<String, String> stat = consumer("ydb_reader_ydb_kafka_rows_stat");
		group.assign(Arrays.asList(tp));
		stat.assign(Arrays.asList(tp));
		// Compares the group's committed position with the end of the partition: 5 messages with 3
		// committed gives 0=5-3=2.
		KafkaMonitor.update(new ArrayList<TopicPartition>(Arrays.asList(tp)), group, stat);
		group.close();
		stat.close();
		assertTrue(KafkaMonitor.getMonitor(), KafkaMonitor.getMonitor().contains("ydb_kafka_rows:1@{0=5-3=2(-%@-:-@0)}"));
	}

	@Test
	public void aPauseStopsReadingUntilItEnds() throws Exception {
		RawDataImportTest.table("kafka_pause");
		YdbImport importer = importer("kafka_pause", "ydb_kafka_pause");
		produce("ydb_kafka_pause", row("a", 1));
		// The first row is read before the pause, so the reader is known to be running.
		RawDataImportTest.runUntil(importer, () -> RawDataImportTest.rows("kafka_pause", "p1", null) == 1);
		// "pause kafka 60" as the worker runs it
		ImportReader.pauseKafka(60);
		try {
			produce("ydb_kafka_pause", row("b", 2));
			// 1.5 seconds of steps while the new message waits.
			RawDataImportTest.runFor(importer, 1500);
			assertEquals(0, RawDataImportTest.rows("kafka_pause", "p1", "b"));
		} finally {
			// 0 ends the pause; this is in finally so the reader isn't left paused.
			ImportReader.pauseKafka(0);
		}
		// Once the pause ends, the waiting row b is read as well, for 2 rows.
		RawDataImportTest.runUntil(importer, () -> RawDataImportTest.rows("kafka_pause", "p1", null) == 2);
	}
}
