package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.server.reader.kafka.KafkaReader;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The rows of one reader. Its source comes from the reader's config, each key with the reader's
 * suffix ("" for the default reader, ".name" for the others): ydb.reader.read.class "kafka" reads
 * a Kafka topic (KafkaReader), anything else the raw-data folder of this task (RawDataReader).
 * ydb.reader.tablename is the table of rows that name none.
 *
 * Every parse read is written ahead through the importer (YdbImport.proceeAheadlog) before it is
 * returned; YdbImport.nextTuple then commits it. The source remembers what it read and lets go of
 * it (Kafka offsets, raw files) only after YdbImport.commitAllDirectoryLog made the log durable.
 * No rows are read while a SQL command holds a ReaderPauseSignal pause.
 */
public class ImportReader {
	static Logger LOG = Logger.getLogger("zalsaza.ImportReader");

	public interface Source {
		List<YdbParse> read() throws IOException;
	}

	private static volatile long kafkaPauseUntil = 0;

	/**
	 * "pause kafka N" (PauseKafkaParser: ydb.reader.pause, ydb.reader.pause.secs): the Kafka
	 * readers of this process read nothing for N seconds; 0 ends a pause.
	 */
	public static String pauseKafka(long secs) {
		kafkaPauseUntil = MillisecondClock.CLOCK.now() + secs * 1000L;
		LOG.info("pause kafka " + secs + " secs");
		return "pause kafka " + secs;
	}

	public static boolean isKafkaPause() {
		return MillisecondClock.CLOCK.now() < kafkaPauseUntil;
	}

	public static String conf(ConfigKVget conf, String key, String suffix, String def) {
		Object v = conf.get(key + suffix);
		return v == null ? def : String.valueOf(v);
	}

	private final Source source;
	final YdbImport importer;

	public ImportReader(String suffix, ConfigKVget conf, int readerIndex, int readerCount, YdbImport importer) throws IOException {
		this.importer = importer;
		String type = conf(conf, "ydb.reader.read.class", suffix, "rawdata");
		String table = conf(conf, "ydb.reader.tablename", suffix, "-");
		if (type.toLowerCase().indexOf("kafka") >= 0) {
			this.source = new KafkaReader(suffix, conf, readerIndex, readerCount, table, this);
		} else {
			this.source = new RawDataReader(suffix, conf, readerIndex, table, this);
		}
		LOG.info("reader " + suffix + " " + readerIndex + "/" + readerCount + " " + source);
	}

	public List<YdbParse> read() throws IOException {
		if (ReaderPauseSignal.isPause()) {
			return null;
		}
		return source.read();
	}

	/**
	 * Writes the parses ahead; the valid ones come back flagged for processItemAheadfinish, the
	 * invalid ones (malformed lines) are skipped by nextTuple.
	 */
	public List<YdbParse> aheadLog(List<YdbParse> parses) {
		for (YdbParse p : parses) {
			importer.proceeAheadlog(p);
		}
		return parses;
	}

	public void commit(String tag) {
		importer.commitAllDirectoryLog(tag);
	}
}
