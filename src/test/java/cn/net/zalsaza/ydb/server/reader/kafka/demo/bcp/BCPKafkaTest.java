package cn.net.zalsaza.ydb.server.reader.kafka.demo.bcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.server.reader.YdbParse;
import cn.net.zalsaza.ydb.server.reader.kafka.KafkaTestBroker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Test;

/**
 * BCP and BCPOneLine with -tp kafka write their generated rows to a topic of the in-process
 * broker, in the JSON form the Kafka reader imports. Their producers wait retry.backoff.ms (20 s)
 * before their first metadata request, so the two run side by side, once each.
 */
public class BCPKafkaTest {

	static List<String> read(String topic, int count) throws Exception {
		Properties p = new Properties();
		p.put("bootstrap.servers", KafkaTestBroker.servers());
		p.put("group.id", "bcp_check_" + topic);
		p.put("auto.offset.reset", "earliest");
		p.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		p.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(p);
		consumer.subscribe(Arrays.asList(topic));
		ArrayList<String> values = new ArrayList<String>();
		long until = System.currentTimeMillis() + 20000;
		while (values.size() < count && System.currentTimeMillis() < until) {
			for (ConsumerRecord<String, String> r : consumer.poll(200)) {
				values.add(r.value());
			}
		}
		consumer.close();
		return values;
	}

	@Test
	public void bcpAndBcpOneLineWriteRowsToATopic() throws Exception {
		final String servers = KafkaTestBroker.servers();
		KafkaTestBroker.createTopic("bcp_combined");
		KafkaTestBroker.createTopic("bcp_oneline");
		final Throwable[] failed = new Throwable[1];
		Thread oneLine = new Thread(() -> {
			try {
				BCPOneLine.main(new String[] { "-n", "3", "-tp", "kafka", "-topic", "bcp_oneline", "-server", servers });
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		oneLine.start();
		BCP.main(new String[] { "-n", "1", "-tp", "kafka", "-topic", "bcp_combined", "-server", servers, "-speed", "1000000",
				"-iscombine", "true", "-ydbpartion", "p1" });
		oneLine.join();
		assertEquals(null, failed[0]);

		// combined: 10 batches of 1000 rows go out as arrays of 100 rows, each row with its partition
		List<String> combined = read("bcp_combined", 100);
		assertEquals(100, combined.size());
		YdbParse parse = YdbParse.parseJson(combined.get(0), "bcp", "-", null);
		assertTrue(parse.isvalidate());
		assertEquals(100, parse.getData().length);
		assertEquals("p1", parse.getData()[0].getPartion());
		assertTrue(parse.getData()[0].getDoc().get("ID").startsWith("70"));

		// one row a message, in the importer's default partition
		List<String> oneline = read("bcp_oneline", 3);
		assertEquals(3, oneline.size());
		parse = YdbParse.parseJson(oneline.get(2), "bcp", "-", null);
		assertEquals(1, parse.getData().length);
		assertEquals(YdbParse.DEFAULT_PARTION, parse.getData()[0].getPartion());
		assertTrue(parse.getData()[0].getDoc().containsKey("CAPTURE_TIME"));
	}
}
