package cn.net.zalsaza.ydb.server.reader.kafka.demo.bcp;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Sends the records to a Kafka topic as JSON, the form KafkaReader parses. With a partition each
 * record carries it as "ydbpartion" (else the importer's default partition applies). Without
 * combine every record is one message; with combine COMBINE_ROWS records go out together as one
 * JSON array message (the rest on close). The SpeedLimit is told the size of every message sent,
 * and sleeps to keep the rate.
 */
public class WriterKafka implements Writer {
	static final int COMBINE_ROWS = 100;

	private final KafkaProducer<String, String> producer;
	private final String topic;
	private final SpeedLimit speedLimit;
	private final boolean combine;
	private final String partition;
	private JSONArray combined = new JSONArray();

	public WriterKafka(KafkaProducer<String, String> producer, String topic, SpeedLimit speedLimit, boolean combine, String partition) {
		this.producer = producer;
		this.topic = topic;
		this.speedLimit = speedLimit;
		this.combine = combine;
		this.partition = partition;
	}

	@Override
	public void writer(Map<String, Object> line) {
		JSONObject json = new JSONObject(line);
		if (partition != null) {
			json.put("ydbpartion", partition);
		}
		if (!combine) {
			send(json.toString());
			return;
		}
		combined.put(json);
		if (combined.length() >= COMBINE_ROWS) {
			flushCombined();
		}
	}

	private void flushCombined() {
		if (combined.length() > 0) {
			send(combined.toString());
			combined = new JSONArray();
		}
	}

	@SneakyThrows
	private void send(String value) {
		producer.send(new ProducerRecord<String, String>(topic, value));
		speedLimit.limitNextBytes(value.getBytes("utf-8").length);
	}

	@Override
	public void close() throws IOException {
		flushCombined();
		producer.close();
	}
}
