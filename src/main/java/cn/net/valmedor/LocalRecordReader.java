package cn.net.valmedor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.log4j.Logger;

/**
 * Reads the rows of a split this very process serves without a socket: the worker's request
 * handler runs the split's export on a thread of its own and writes onto a pipe exactly what it
 * would write onto the socket, which SocketRecordReader reads.
 */
public class LocalRecordReader extends SocketRecordReader {
	private static Logger LOG = Logger.getLogger("zalsaza.LocalRecordReader");

	public LocalRecordReader(HiveInputSplit split) throws IOException {
		this(split, new PipedInputStream(1024 * 1024));
	}

	private LocalRecordReader(final HiveInputSplit split, PipedInputStream pipe) throws IOException {
		super(split, new DataInputStream(pipe), pipe);
		final DataOutputStream out = new DataOutputStream(new PipedOutputStream(pipe));
		final byte[] request = request(split);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] answer = WorkerRequestHandler.handleRequest(null, out, request);
					out.writeInt(answer.length);
					out.write(answer);
					out.close();
				} catch (Throwable e) {
					LOG.error("local export " + split, e);
					try {
						out.close();
					} catch (IOException ignored) {
					}
				}
			}
		}, "ydb_local_reader_" + split.index);
		t.setDaemon(true);
		t.start();
	}
}
