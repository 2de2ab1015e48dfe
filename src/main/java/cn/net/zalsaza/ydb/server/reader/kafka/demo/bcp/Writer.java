package cn.net.zalsaza.ydb.server.reader.kafka.demo.bcp;

import java.io.IOException;
import java.util.Map;

/**
 * Where BCP and BCPOneLine send their generated records: a Kafka topic (WriterKafka) or a file
 * (WriterHdfs). Each record goes out as one JSON object, the form the importers read (a Kafka
 * message, or a line of a file imported with -tp json).
 */
public interface Writer {
	void writer(Map<String, Object> line);

	/** Sends what is still buffered and closes the target. */
	void close() throws IOException;
}
