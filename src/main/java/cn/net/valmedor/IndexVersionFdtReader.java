/*
 * Parses the handle from its end and opens the file through the writer's fileSystem choice. It
 * then reads exactly length bytes at offset with a positional read. Every failure comes back as
 * null, with its text appended to error.
 */
package cn.net.valmedor;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;

/**
 * Reads back what IndexVersionFdtWriter.save stored, by its handle "file@offset@length".
 */
public class IndexVersionFdtReader {
	/**
	 * The bytes, or null with the reason appended to error.
	 */
	public byte[] readBytes(String handle, StringBuffer error) {
		try {
			int b = handle.lastIndexOf('@');
			int a = handle.lastIndexOf('@', b - 1);
			// a <= 0 catches handles with fewer than two '@' signs, where a is -1, and handles
			// whose path part is empty.
			if (a <= 0) {
				error.append("bad archive handle:").append(handle);
				return null;
			}
			Path p = new Path(handle.substring(0, a));
			long offset = Long.parseLong(handle.substring(a + 1, b));
			int length = Integer.parseInt(handle.substring(b + 1));
			byte[] rtn = new byte[length];
			FSDataInputStream in = IndexVersionFdtWriter.fileSystem(p).open(p);
			try {
				// readFully throws when the file ends before offset+length, and that is reported
				// through the IOException branch.
				in.readFully(offset, rtn);
			} finally {
				in.close();
			}
			return rtn;
		} catch (IOException e) {
			error.append(e.toString());
			return null;
		} catch (NumberFormatException e) {
			error.append(e.toString());
			return null;
		}
	}
}
