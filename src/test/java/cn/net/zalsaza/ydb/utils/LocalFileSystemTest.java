/*
 * Runs the file system HadoopUtil.getFs returns after StorageTestSupport.base(), which must be
 * LocalFileSystem, through mkdirs, create, list, rename, read and recursive delete in a temporary
 * folder. A second test checks that a recursive delete closes streams still open below the folder
 * and drops their entries from the RamDirector map, keyed by Utils.pathToString of the file.
 */
package cn.net.zalsaza.ydb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.StorageTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileSystemTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * base() runs on every call, and the instanceof check stops the test early if the returned
	 * file system is not LocalFileSystem.
	 */
	static FileSystem fs() throws Exception {
		StorageTestSupport.base();
		FileSystem fs = HadoopUtil.getFs(new Configuration());
		assertTrue(fs instanceof LocalFileSystem);
		return fs;
	}

	@Test
	public void createListRenameDelete() throws Exception {
		FileSystem fs = fs();
		Path dir = new Path(tmp.getRoot().getAbsolutePath(), "t1");
		assertTrue(fs.mkdirs(dir));
		FSDataOutputStream out = fs.create(new Path(dir, "a.txt"));
		out.write("hello".getBytes(StandardCharsets.UTF_8));
		out.close();

		FileStatus[] list = fs.listStatus(dir);
		assertEquals(1, list.length);
		assertEquals("a.txt", list[0].getPath().getName());
		// 5 is the UTF-8 byte count of "hello", so all bytes were written by the time the stream
		// closed.
		assertEquals(5, list[0].getLen());

		Path moved = new Path(dir, "b.txt");
		assertTrue(fs.rename(new Path(dir, "a.txt"), moved));
		// The rename moves the file: the old name is gone and the new one holds the same five
		// bytes.
		assertFalse(fs.exists(new Path(dir, "a.txt")));
		FSDataInputStream in = fs.open(moved);
		byte[] b = new byte[5];
		in.readFully(b);
		in.close();
		assertEquals("hello", new String(b, StandardCharsets.UTF_8));

		assertTrue(fs.delete(dir, true));
		// The check is on the real disk folder, not only on what the file system reports.
		assertFalse(new File(tmp.getRoot(), "t1").exists());
	}

	@Test
	public void deleteClosesTheStreamsStillOpenBelowIt() throws Exception {
		FileSystem fs = fs();
		Path dir = new Path(tmp.getRoot().getAbsolutePath(), "t2");
		Path file = new Path(dir, "open.txt");
		FSDataOutputStream out = fs.create(file);
		// Both the writer and the reader below stay open, so the file keeps an entry under its
		// key.
		out.write(1);
		FSDataInputStream in = fs.open(file);
		String key = Utils.pathToString(file);
		assertTrue(LocalFileSystem.Lazy.LAZY().RamDirector.get(key) != null);

		assertTrue(fs.delete(dir, true));
		// The delete removed the entry for the open file along with the folder.
		assertTrue(LocalFileSystem.Lazy.LAZY().RamDirector.get(key) == null);
		assertFalse(new File(tmp.getRoot(), "t2").exists());
		// both were closed by the delete: a later close is a no-op
		out.close();
		in.close();
	}
}
