package cn.net.zalsaza.ydb.server.reader.kafka.demo.bcp;

import cn.net.zalsaza.ydb.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FSDataOutputStream;

/**
 * Writes one JSON record per line, UTF-8, to a file of the Hadoop file system; without a file
 * (BCP run without -f) the lines go to standard output.
 */
public class WriterHdfs implements Writer {
	private final FSDataOutputStream os;
	private final OutputStream out;

	public WriterHdfs(FSDataOutputStream os) {
		this.os = os;
		this.out = os == null ? System.out : os;
	}

	@Override
	@SneakyThrows
	public void writer(Map<String, Object> line) {
		out.write((new JSONObject(line).toString() + "\n").getBytes("utf-8"));
	}

	@Override
	public void close() throws IOException {
		if (os != null) {
			os.close();
		} else {
			out.flush();
		}
	}
}
