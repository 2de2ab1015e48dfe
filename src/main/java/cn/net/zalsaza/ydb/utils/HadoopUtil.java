/*
 * Helpers for obtaining a FileSystem, deleting aged entries, measuring directory sizes and loading
 * site XML files into a Configuration. getFs picks either a checksum-free local file system
 * wrapped in this package's LocalFileSystem or the file system named by the Configuration. The
 * cleaning and sizing methods list entries through the given FileSystem and act on their statuses.
 * The size methods report IOExceptions through HeartBeatRunTimeWarnExceptions and carry on with
 * whatever was gathered, so they return a number instead of throwing.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for Hadoop file systems and configuration.
 */
public class HadoopUtil {
  public static Logger LOG = LoggerFactory.getLogger("zalsaza.HadoopUtil");

  /**
   * The returned FileSystem depends only on UniqConfig.isGreenCheck(), and callers receive either
   * branch through the same FileSystem type.
   */
  public static FileSystem getFs(Configuration conf) throws IOException {
    FileSystem fs;
    if (UniqConfig.isGreenCheck()) {
      URI uri = URI.create("file:///");
      FileSystem rigin = new RawLocalFileSystem();
      rigin.setConf(conf);
      rigin.setVerifyChecksum(false);
      rigin.setWriteChecksum(false);
      rigin.initialize(uri, conf);
      fs = new LocalFileSystem(rigin, conf);
      fs.setConf(conf);
      fs.setVerifyChecksum(false);
      fs.setWriteChecksum(false);
      fs.initialize(uri, conf);
    } else {
      // FileSystem.get may return an instance cached and shared by other callers, so the setConf
      // that follows acts on that shared object.
      fs = FileSystem.get(conf);
      fs.setConf(conf);
    }
    return fs;
  }

  /**
   * Matches glob results by name with StringUtils.matchone and deletes, recursively, those older
   * than expireMS. With expireMS=3600000 the cutoff is one hour before now, so an entry modified
   * two hours ago is removed. A glob that matches nothing returns null and ends the call.
   */
  public static void cleanGlobFileMatchOne(FileSystem fs, Path path, long expireMS, String... matchKeys)
      throws IOException {
    long expireMills = System.currentTimeMillis() - expireMS;
    FileStatus[] substatus = null;
    substatus = fs.globStatus(path);
    if (substatus == null) {
      return;
    }
    ArrayList<Path> toDelete = new ArrayList<Path>();

    for (FileStatus status : substatus) {
      if (StringUtils.matchone(status.getPath().getName(), matchKeys)) {
        long time = status.getModificationTime();
        // A modification time of 10000 ms or less is taken as unset, and the access time is used
        // instead.
        if (time <= 10000L) {
          time = status.getAccessTime();
        }
        // The comparison is strict, so an entry stamped exactly at the cutoff is kept.
        if (time < expireMills) {
          toDelete.add(status.getPath());
        }
      }
    }
    // Deletion starts only after every status has been judged, and each deletion is logged first.
    for (Path deletePath : toDelete) {
      LOG.info("SqlDirCleaner :" + deletePath.toString());
      fs.delete(deletePath, true);
    }
  }

  /**
   * Works like cleanGlobFileMatchOne, but on the direct children of one directory and with
   * StringUtils.matchall for name matching. A missing path returns at once, without listing.
   */
  public static void cleanHistoryFile(FileSystem fs, Path path, long expireMS, String... matchKeys)
      throws IOException {
    long expireMills = System.currentTimeMillis() - expireMS;
    if (!fs.exists(path)) {
      return;
    }
    FileStatus[] substatus = null;
    substatus = fs.listStatus(path);
    if (substatus == null) {
      return;
    }
    ArrayList<Path> toDelete = new ArrayList<Path>();

    for (FileStatus status : substatus) {
      if (StringUtils.matchall(status.getPath().getName(), matchKeys)) {
        long time = status.getModificationTime();
        if (time <= 10000L) {
          time = status.getAccessTime();
        }
        if (time < expireMills) {
          toDelete.add(status.getPath());
        }
      }
    }
    for (Path deletePath : toDelete) {
      LOG.info("SqlDirCleaner :" + deletePath.toString());
      fs.delete(deletePath, true);
    }
  }

  /**
   * Replication is set on the object returned by HadoopConfClone.clone2Conf, not on old. A rep of
   * zero or below leaves that object's dfs.replication as it came.
   */
  public static Configuration CopyAndSetRep(Configuration old, int rep) {
    Configuration newConf = HadoopConfClone.clone2Conf(old);
    if (rep > 0)
      newConf.setInt("dfs.replication", rep);
    return newConf;
  }

  /**
   * 
   * @param fs
   * @param directory
   * @param fileCnt incremented for every file counted
   * @param dirCnt incremented for every directory visited
   * @return total length of the files below directory, 0 if it does not exist
   */
  public static long duSizeAndCnt(FileSystem fs, Path directory, AtomicLong fileCnt, AtomicLong dirCnt) {
    // The result of this method is the recursive byte total. The top directory adds nothing to
    // dirCnt; only subdirectories found below it do. Example: a.txt (100 bytes) and sub/b (50
    // bytes) give 150, with fileCnt up by 2 and dirCnt up by 1.
    long size = 0;
    FileStatus[] result = new FileStatus[0];
    try {
      if (fs.exists(directory)) {
        result = fs.listStatus(directory);
      }
    } catch (IOException ioe) {
      HeartBeatRunTimeWarnExceptions.reportException("hadoop_du_size", ioe);
      LOG.error("duSize", ioe);
      // ignor IOE
    }
    if (result == null) {
      return size;
    }
    for (FileStatus status : result) {
      // Any name starting with a dot is skipped together with everything beneath it, so such files
      // and directories add neither bytes nor counts.
      if (status.getPath().getName().startsWith(".")) {
        // bypass checksum file
        continue;
      }
      if (status.isFile()) {
        size += status.getLen();
        fileCnt.incrementAndGet();
      }
      if (status.isDirectory()) {
        dirCnt.incrementAndGet();
        size += duSizeAndCnt(fs, status.getPath(), fileCnt, dirCnt);
      }

    }
    return size;
  }

  /**
   * Sums getLen of the immediate children only, with no recursion and no dot-name filter. A null,
   * blank or missing directory gives 0.
   */
  public static long size(FileSystem fs, String directory) {
    long size = 0;
    if (directory == null || directory.trim().isEmpty()) {
      return size;
    }
    Path dir = new Path(directory);
    FileStatus[] result = new FileStatus[0];
    try {
      if (!fs.exists(dir)) {
        return size;
      }

      result = fs.listStatus(new Path(directory));
    } catch (IOException ioe) {
      HeartBeatRunTimeWarnExceptions.reportException("hadoop_du_size", ioe);
      // ignor IOE
    }
    if (result == null) {
      return size;
    }
    for (FileStatus status : result) {
      size += status.getLen();
    }
    return size;
  }

  /**
   * For each non-empty directory, the known site files found on local disk are added in a fixed
   * order: hadoop, core, hdfs, mapred, yarn, hive. For non-final keys, later resources and later
   * directories override earlier ones. Errors from addResource are swallowed, so a bad file is
   * simply left out.
   */
  public static void grabConfiguration(String[] hadoopConfDir, Configuration conf) {
    for (String dir : hadoopConfDir) {
      if (dir != null && !dir.isEmpty()) {
        LOG.info("grabConfiguration " + dir);
        File fconfig = new File(dir, "hadoop-site.xml");
        if (fconfig.exists()) {
          try {
            conf.addResource(new Path(dir, "hadoop-site.xml"));
          } catch (Throwable t) {
          }
        }
        fconfig = new File(dir, "core-site.xml");
        if (fconfig.exists())
          try {
            conf.addResource(new Path(dir, "core-site.xml"));
          } catch (Throwable t) {

          }
        fconfig = new File(dir, "hdfs-site.xml");
        if (fconfig.exists())
          try {
            conf.addResource(new Path(dir, "hdfs-site.xml"));
          } catch (Throwable t) {

          }
        fconfig = new File(dir, "mapred-site.xml");
        if (fconfig.exists())
          try {
            conf.addResource(new Path(dir, "mapred-site.xml"));
          } catch (Throwable t) {

          }
        fconfig = new File(dir, "yarn-site.xml");
        if (fconfig.exists())
          try {
            conf.addResource(new Path(dir, "yarn-site.xml"));
          } catch (Throwable t) {

          }
        fconfig = new File(dir, "hive-site.xml");
        if (fconfig.exists())
          try {
            conf.addResource(new Path(dir, "hive-site.xml"));
          } catch (Throwable t) {

          }
      }
    }
  }

  /**
   * Same recursive total as duSizeAndCnt, without the counters. Dot-named entries are skipped with
   * their subtrees, and a missing path gives 0.
   */
  public static long duSize(FileSystem fs, Path path) {
    long size = 0;
    FileStatus[] result = new FileStatus[0];
    try {
      if (fs.exists(path)) {
        result = fs.listStatus(path);
      }
    } catch (IOException ioe) {
      HeartBeatRunTimeWarnExceptions.reportException("hadoop_du_size", ioe);
      LOG.error("duSize", ioe);
      // ignor IOE
    }
    if (result == null) {
      return size;
    }
    for (FileStatus status : result) {
      if (status.getPath().getName().startsWith(".")) {
        // bypass checksum file
        continue;
      }
      if (status.isFile()) {
        size += status.getLen();
      }
      if (status.isDirectory()) {
        size += duSize(fs, status.getPath());
      }

    }
    return size;
  }

}
