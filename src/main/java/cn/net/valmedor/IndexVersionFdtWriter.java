package cn.net.valmedor;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends small files to a rolling archive under dir: each version is one data file
 * (yyyyMMddHHmmss-N.fdt). save returns the handle "file@offset@length" that IndexVersionFdtReader
 * reads back. Every save is pushed to the file system; flush makes it durable.
 */
public class IndexVersionFdtWriter {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.IndexVersionFdtWriter");
	static final long MAX_VERSION_BYTES = 256L * 1024 * 1024;

	private final String dir;
	private FileSystem fs;
	private Path current;
	private FSDataOutputStream out;
	private int versions = 0;

	public IndexVersionFdtWriter(String dir) {
		this.dir = dir;
	}

	static FileSystem fileSystem(Path p) throws IOException {
		FileSystem fs = p.getFileSystem(new Configuration());
		if (fs instanceof org.apache.hadoop.fs.LocalFileSystem) {
			// the raw local file system: what is pushed is readable at once, with no checksum file
			return ((org.apache.hadoop.fs.LocalFileSystem) fs).getRaw();
		}
		return fs;
	}

	/**
	 * Starts a new version when there is none yet or the current one is full.
	 */
	public void rollIfNeeded() {
		try {
			if (out != null && out.getPos() < MAX_VERSION_BYTES) {
				return;
			}
			if (out != null) {
				out.close();
			}
			Path d = new Path(dir);
			fs = fileSystem(d);
			fs.mkdirs(d);
			String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			current = new Path(d, ts + "-" + (versions++) + ".fdt");
			out = fs.create(current, true);
			LOG.info("roll " + current);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String save(byte[] data) {
		try {
			long offset = out.getPos();
			out.write(data);
			out.hflush();
			return current.toString() + "@" + offset + "@" + data.length;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void flush() throws IOException {
		if (out != null) {
			out.hsync();
		}
	}
}
