package cn.net.valmedor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.store.IndexInput;

/**
 * The open file under a block-cached input. Clones of the input share it; it closes once, when
 * the first-opened input closes. Reads are serialized on it.
 */
public class BlockFileSource {
	private static final AtomicInteger OPEN = new AtomicInteger(0);

	private final IndexInput input;
	private boolean closed = false;

	BlockFileSource(IndexInput input) {
		this.input = input;
		OPEN.incrementAndGet();
	}

	synchronized void read(long pos, byte[] b, int off, int len) throws IOException {
		input.seek(pos);
		input.readBytes(b, off, len);
	}

	long length() {
		return input.length();
	}

	synchronized void close() throws IOException {
		if (!closed) {
			closed = true;
			OPEN.decrementAndGet();
			input.close();
		}
	}

	/**
	 * Files open under block-cached inputs now.
	 */
	public static int getSize() {
		return OPEN.get();
	}
}
