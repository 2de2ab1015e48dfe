/*
 * Writes a file or directory tree from one Hadoop FileSystem into a Zip64 archive on another, and
 * unpacks such an archive onto a FileSystem, with entry names in GBK. zip builds the output stream
 * chain and hands the tree to zipFile, which recurses through directories and names each entry by
 * its path relative to one base. unZip reads the archive through ZipFile from the opened stream
 * and its length, and checks each entry name with resolveEntry before writing. On failure each
 * method closes what it opened and rethrows the original throwable unchanged.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.ydb.utils.zip.Zip64Mode;
import cn.net.zalsaza.ydb.utils.zip.ZipEntry;
import cn.net.zalsaza.ydb.utils.zip.ZipFile;
import cn.net.zalsaza.ydb.utils.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ZipUtils {

	/** 中文编码 */
	private static final String CHINESE_CHARSET = "GBK";
	
	/** 缓存 */
	private static final int CACHE_SIZE = 1024 * 10;
	
	/**
	 * 文件夹以及文件夹下文件压缩
	 * @param sourceFs  源文件所在集群
	 * @param sourceDir 源文件夹地址(包括本地和HDFS)
	 * @param targetFs  目标文件所在集群
	 * @param targetZip 输出zip文件地址(包括本地和HDFS)
	 */
    public static void zip(FileSystem sourceFs,String sourceDir, FileSystem targetFs,String targetZip) {
        OutputStream os = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;
		try {
			// Overwrite is true, so an existing targetZip is replaced.
			os = targetFs.create(new Path(targetZip), true);
			bos = new BufferedOutputStream(os);
			zos = new ZipOutputStream(bos);
			zos.setUseZip64(Zip64Mode.Always);
			zos.setEncoding(CHINESE_CHARSET);
			Object file = null;
			FileStatus  status = sourceFs.getFileStatus(new Path(sourceDir));
			
			Path base = null;
			// A directory's contents are named relative to the directory itself, so its own name
			// is left out; a single file is named relative to its parent. Example: /data/a holding
			// x.txt and /data/a/x.txt both yield the entry "x.txt".
			if (status.isDir()) {
				base = status.getPath();
			} else {
				base = status.getPath().getParent();
			}		
			
			zipFile(sourceFs,status,base,zos);
			// write end of zip
			zos.closeEntry();
			zos.close();
			bos.close();
			os.close();
		} catch (Throwable e) {
			// Streams close in reverse order of opening, and close errors are dropped so the
			// original throwable is the one that is rethrown.
			closeQuietly(zos);
			closeQuietly(bos);
			closeQuietly(os);
			throw rethrow(e);
		}
    }
    
    /**
     * 压缩文件或文件夹
     * @param sourceFs
     * @param file
     * @param basePath
     * @param zos
     */
    private static void zipFile(FileSystem sourceFs,FileStatus file,
            Path basePath, ZipOutputStream zos) {
		InputStream is = null;
		BufferedInputStream bis = null;
    	try {
    		FileStatus[] files = new FileStatus[] {};
    		// A single file becomes a one-element array; an empty directory lists nothing, so only
    		// its directory entry, if its parent wrote one, appears.
    		if (file.isDir()) {
    			files = sourceFs.listStatus(file.getPath());
    		} else {
    			files = new FileStatus[1];
    			files[0] = file;
    		}
            String pathName = null;
            byte[] buf = new byte[CACHE_SIZE];
            int len = 0;
            for (FileStatus f : files) {
                if (f.isDir()) {
                    // Cutting base length + 1 removes the base and its separator. Example: base
                    // /data/a and child /data/a/sub gives "sub/", and the trailing slash marks a
                    // directory entry.
                    pathName = f.getPath().toString().substring(basePath.toString().length() + 1)+ "/";
                    // The directory entry is written before recursing so it comes before its
                    // contents.
                    zos.putNextEntry(new ZipEntry(pathName));
                    // The same basePath goes down, so nested names stay relative to the top, as in
                    // "sub/x.txt".
                    zipFile(sourceFs,f, basePath, zos);
                } else {
                    pathName = f.getPath().toString().substring(basePath.toString().length() + 1);
                    is = sourceFs.open(f.getPath());
                    bis = new BufferedInputStream(is);
                    zos.putNextEntry(new ZipEntry(pathName));
                    // Copies in chunks of CACHE_SIZE (10240) bytes.
                    while ((len = bis.read(buf, 0, CACHE_SIZE)) != -1) {
                        zos.write(buf, 0, len);
                    }
                    bis.close();
                    is.close();
                }
            }
    	} catch (Throwable e) {
    		closeQuietly(bis);
    		closeQuietly(is);
    		throw rethrow(e);
    	}
    }
    
	/**
	 * 压缩文件解压缩
	 * @param sourceFs  压缩文件所在集群
	 * @param sourceZip 原zip文件地址(包括本地和HDFS)
	 * @param targetFs  解压目标所在集群
	 * @param targetDir 解压后的文件输出地址(HDFS)
	 */
	public static void unZip(FileSystem sourceFs,String sourceZip,FileSystem targetFs,String targetDir) {
		FSDataInputStream is = null;
		ZipFile zipFile = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		FSDataOutputStream os = null;
		byte[] buf = new byte[CACHE_SIZE];
		int len = 0;
		try {
			is = sourceFs.open(new Path(sourceZip));
			// The archive length is read separately because ZipFile is given both the stream and
			// the length.
			long fileLen = sourceFs.getFileStatus(new Path(sourceZip)).getLen();
			zipFile = new ZipFile(is,fileLen,CHINESE_CHARSET,true);
			Path targetBase = new Path(targetDir);
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Directory entries only create the directory, after the same path check.
				if (entry.isDirectory()) {
					targetFs.mkdirs(resolveEntry(targetBase, entry.getName()));
					continue;
				}
				bis = new BufferedInputStream(zipFile.getInputStream(entry));
				Path newfile = resolveEntry(targetBase, entry.getName());
				Path parentFile = newfile.getParent();
				// Parents are created here because a file entry can come without a directory entry
				// of its own.
				if (parentFile != null && (!targetFs.exists(parentFile))) {
					targetFs.mkdirs(parentFile);
				}
				os = targetFs.create(newfile, true);
				bos = new BufferedOutputStream(os, CACHE_SIZE);
				while ((len = bis.read(buf, 0, CACHE_SIZE)) != -1) {
					os.write(buf, 0, len);
				}
				bos.flush();
				bos.close();
				os.close();
				bis.close();
			}
			zipFile.close();
		} catch (Throwable e) {
			closeQuietly(bos);
			closeQuietly(os);
			closeQuietly(bis);
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Throwable ignored) {
				}
			}
			closeQuietly(is);
			throw rethrow(e);
		}
	}

	/**
	 * 解析压缩条目在目标目录下的路径，条目必须位于目标目录之内
	 */
	private static Path resolveEntry(Path base, String name) throws IOException {
		Path resolved = new Path(base, name);
		// Example: base /out and name "d/f.txt" resolve to /out/d/f.txt, which starts with "/out/"
		// and has no "/../", so it is accepted; "../f.txt" ends up either outside "/out/" or
		// containing "/../", and is rejected.
		String basestr = base.toString();
		// The trailing slash keeps a sibling such as /out2 from passing as inside /out.
		String prefix = basestr.endsWith("/") ? basestr : basestr + "/";
		String target = resolved.toString();
		if ((!target.equals(basestr) && !target.startsWith(prefix))
				|| ("/" + target + "/").contains("/../")) {
			throw new IOException("zip entry is outside of the target dir: " + name);
		}
		return resolved;
	}

	/**
	 * Null is skipped; only IOException from close is ignored.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * 原样抛出异常(包括受检异常)，不做包装
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
