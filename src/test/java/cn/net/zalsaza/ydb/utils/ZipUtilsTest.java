/*
 * Round-trips a folder through ZipUtils.zip and unZip on the local Hadoop file system and compares
 * the bytes. The folder holds a 100 KB random file and a UTF-8 text file in a subfolder, and both
 * the subfolder and the text file have Chinese names, so nested paths and non-ASCII entry names
 * must survive.
 */
package cn.net.zalsaza.ydb.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipsAFolderAndUnzipsTheSameBytes() throws Exception {
		File src = tmp.newFolder("src");
		byte[] big = new byte[100 * 1024];
		// The fixed seed 7 gives the same bytes on every run, and random data barely compresses.
		new java.util.Random(7).nextBytes(big);
		Files.write(new File(src, "a.bin").toPath(), big);
		new File(src, "子目录").mkdirs();
		Files.write(new File(src, "子目录/说明.txt").toPath(), "中文内容".getBytes(StandardCharsets.UTF_8));

		FileSystem fs = FileSystem.getLocal(new Configuration());
		String zip = new File(tmp.getRoot(), "out.zip").getAbsolutePath();
		String dst = new File(tmp.getRoot(), "dst").getAbsolutePath();
		ZipUtils.zip(fs, src.getAbsolutePath(), fs, zip);
		ZipUtils.unZip(fs, zip, fs, dst);

		assertArrayEquals(big, Files.readAllBytes(new File(dst, "a.bin").toPath()));
		assertEquals("中文内容", new String(Files.readAllBytes(new File(dst, "子目录/说明.txt").toPath()),
				StandardCharsets.UTF_8));
	}
}
