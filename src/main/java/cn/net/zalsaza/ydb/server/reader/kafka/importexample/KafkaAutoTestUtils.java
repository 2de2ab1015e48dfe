package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * The rows KafkaAutoTest writes: trade records for the table ydb_example_trade, one JSON message
 * each, all into the partition the round names.
 */
public class KafkaAutoTestUtils {
	static final String TABLE = "ydb_example_trade";
	static final String[] PROVINCES = { "beijing", "shanghai", "guangdong", "zhejiang", "jiangsu", "sichuan" };

	/**
	 * Sends batch rows to topic in partition partion. Each row takes the next number of datagn
	 * as its tradeid; datafactor (at least 1) is how many distinct nicknames and amounts the rows
	 * spread over (tradeid % datafactor), so it sets the cardinality group-bys see. round is kept
	 * in the row as batchno.
	 */
	public void makeData(String topic, KafkaProducer<String, String> producer, String partion, int batch, int round, AtomicLong datagn, int datafactor) {
		int factor = Math.max(datafactor, 1);
		String now = DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(System.currentTimeMillis()));
		for (int i = 0; i < batch; i++) {
			long id = datagn.incrementAndGet();
			long k = id % factor;
			JSONObject row = new JSONObject();
			row.put("tablename", TABLE);
			row.put("ydbpartion", partion);
			row.put("tradeid", String.valueOf(id));
			row.put("tradetime", now);
			row.put("nickname", "nick_" + k);
			row.put("province", PROVINCES[(int) (k % PROVINCES.length)]);
			row.put("amt", String.valueOf(k * 1.5d));
			row.put("batchno", String.valueOf(round));
			producer.send(new ProducerRecord<String, String>(topic, row.toString()));
		}
	}
}
