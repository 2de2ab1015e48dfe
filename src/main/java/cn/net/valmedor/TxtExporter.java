package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.SolrParams;

/**
 * Writes exported rows as text lines, either into files under export.path (each segment names its
 * own file through setOutputPath) or, for export.path=socket, onto the request's socket. On the
 * socket every row goes as a byte 1, an int length and the UTF-8 line; the end of the rows is a
 * byte 0, after which the usual int length + serialized answer follows.
 */
public class TxtExporter extends ExportWriter {
	private static Logger logger = Logger.getLogger("zalsaza.TxtExporter");
	final SolrParams params;
	final DataOutputStream socket;
	OutputStream out = null;

	public TxtExporter(SolrParams params) {
		this.params = params;
		this.socket = null;
	}

	public TxtExporter(SolrParams params, DataOutputStream socket) {
		this.params = params;
		this.socket = socket;
	}

	@Override
	public synchronized void setOutputPath(Path path) throws IOException {
		if (socket != null) {
			return;
		}
		closeFile();
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		out = fs.create(path, true);
		logger.info("export to " + path);
	}

	@Override
	@SneakyThrows
	public synchronized void writeRow(Object[] values, String joinChar, String nullStr) {
		byte[] line = formatRow(values, joinChar, nullStr).getBytes(StandardCharsets.UTF_8);
		if (socket != null) {
			socket.writeByte(1);
			socket.writeInt(line.length);
			socket.write(line);
			return;
		}
		if (out == null) {
			String path = params.get("export.path");
			setOutputPath(new Path(path, "part_" + RequestIds.get()));
		}
		out.write(line);
		out.write('\n');
	}

	@Override
	@SneakyThrows
	public synchronized void flush() {
		if (socket != null) {
			socket.flush();
		} else if (out != null) {
			out.flush();
		}
	}

	@Override
	@SneakyThrows
	public synchronized void close() {
		if (socket != null) {
			socket.writeByte(0);
			socket.flush();
		} else {
			closeFile();
		}
	}

	private void closeFile() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
