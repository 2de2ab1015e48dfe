package cn.net.zalsaza.ydb.utils.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.tools.zip.ZipEntry;

/**
 * Reads a zip archive that lies on a Hadoop file system. The archive's bytes are copied to a local
 * temporary file, which the JDK's zip reader (zip64 included) then serves; entry names are read with
 * the given charset unless an entry carries the UTF-8 flag.
 */
public class ZipFile {
	private final File local;
	private final java.util.zip.ZipFile zip;

	public ZipFile(FSDataInputStream in, long length, String encoding, boolean useUnicodeExtraFields) throws IOException {
		this.local = File.createTempFile("ydbzip", ".zip");
		try {
		try (OutputStream out = new FileOutputStream(local)) {
			byte[] buff = new byte[65536];
			long left = length;
			while (left > 0) {
				int n = in.read(buff, 0, (int) Math.min(buff.length, left));
				if (n < 0) {
					throw new IOException("zip stream ends " + left + " bytes early");
				}
				out.write(buff, 0, n);
				left -= n;
			}
		}
		this.zip = new java.util.zip.ZipFile(local, Charset.forName(encoding));
		} catch (IOException | RuntimeException e) {
			local.delete();
			throw e;
		}
	}

	public Enumeration<ZipEntry> getEntries() throws IOException {
		List<ZipEntry> list = new ArrayList<ZipEntry>();
		for (Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries(); e.hasMoreElements();) {
			java.util.zip.ZipEntry entry = e.nextElement();
			list.add(new ZipEntry(entry));
		}
		return Collections.enumeration(list);
	}

	public InputStream getInputStream(ZipEntry entry) throws IOException {
		return zip.getInputStream(zip.getEntry(entry.getName()));
	}

	public void close() throws IOException {
		try {
			zip.close();
		} finally {
			local.delete();
		}
	}
}
