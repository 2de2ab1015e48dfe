/*
 * A FileSystem wrapper that tracks every stream it opens, keyed by path string, so deletes and
 * renames can close them first. open, create and append wrap the delegate's streams in YDBFS
 * streams. Those streams register in the shared Lazy.RamDirector cache on construction and
 * deregister on close, all under the static lock. Before delete or rename, cleanOpen walks the
 * path, removes each file's registration entry and closes its streams. If the operation still
 * fails while the source exists, it is retried once. The remaining methods pass straight to the
 * wrapped file system.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.valmedor.EntryVisitor;
import cn.net.valmedor.ObjectCache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileSystem extends FileSystem {
  public static Logger LOG = LoggerFactory.getLogger("zalsaza.LocalFileSystem");

  /**
   * The wrapped file system that performs all real I/O; in HadoopUtil.getFs it is a
   * RawLocalFileSystem.
   */
  private FileSystem fs;

  /**
   * A null conf leaves the configuration unset until initialize is called.
   */
  public LocalFileSystem(FileSystem rawLocalFileSystem, Configuration conf) {
    fs = rawLocalFileSystem;
    if (conf != null)
      this.setConf(conf);
  }

  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);
    this.setConf(conf);
  }

  public URI getUri() {
    return fs.getUri();
  }

  public FSDataOutputStream create(Path f) throws IOException {
    return create(f, true);
  }

  /**
   * The buffer size comes from io.file.buffer.size, defaulting to 4096. FileSystem's overloads
   * carry the call on to the tracking create below.
   */
  public FSDataOutputStream create(Path f, boolean overwrite) throws IOException {
    return create(f, overwrite, this.getConf().getInt("io.file.buffer.size", 4096), this.getDefaultReplication(f),
        this.getDefaultBlockSize(f));
  }

  /**
   * Relative paths are resolved against the wrapped file system's working directory. The File is
   * built from the URI path component only.
   */
  public File pathToFile(Path path) {
    this.checkPath(path);

    if (!path.isAbsolute()) {
      path = new Path(this.getWorkingDirectory(), path);
    }

    return new File(path.toUri().getPath());
  }

  /**
   * Registered streams under src are closed before renaming. On failure, if src still exists, they
   * are closed again and the rename retried exactly once.
   */
  public boolean rename(Path src, Path dst) throws IOException {
    cleanOpen(fs, src);
    boolean r = fs.rename(src, dst);
    if (!r) {
      if (fs.exists(src)) {
        String s = Utils.pathToString(src);
        LOG.info("retry rename opend for del " + s);
        cleanOpen(fs, src);
        r = fs.rename(src, dst);
      }
    }

    return r;
  }

  /**
   * Uses the same close-then-retry-once pattern as rename. A false result with p already gone is
   * returned without a retry.
   */
  public boolean delete(Path p, boolean recursive) throws IOException {
    cleanOpen(fs, p);
    boolean r = fs.delete(p, recursive);
    if (!r) {
      if (fs.exists(p)) {
        String s = Utils.pathToString(p);
        LOG.info("retry close opend for del " + recursive + "," + s);
        cleanOpen(fs, p);
        r = fs.delete(p, recursive);
      }
    }
    return r;
  }

  /**
   * A file path yields itself, while a directory yields its children: files are cleaned by key and
   * subdirectories are visited recursively. An IOException leaves the list empty, so nothing is
   * closed.
   */
  private static void cleanOpen(FileSystem fs, Path path) {
    FileStatus[] result = new FileStatus[0];
    try {
      if (fs.exists(path)) {
        FileStatus f = fs.getFileStatus(path);
        if (f != null) {
          if (f.isFile()) {
            result = new FileStatus[] { f };
          } else {
            result = fs.listStatus(path);
          }
        }
      }
    } catch (IOException ioe) {
      HeartBeatRunTimeWarnExceptions.reportException("clean", ioe);
      LOG.error("clean", ioe);
      // ignor IOE
    }
    if (result == null) {
      return;
    }
    for (FileStatus status : result) {
      if (status.getPath().getName().startsWith(".")) {
        // bypass checksum file
        continue;
      }
      if (status.isFile()) {
        cleanOpen(status.getPath());
      }
      if (status.isDirectory()) {
        cleanOpen(fs, status.getPath());
      }
    }
  }

  /**
   * Returns "streams@keys". Two streams on one path plus one on another give "3@2". The static
   * lock keeps register and clean from changing the cache mid-count.
   */
  public static String getOpenCount() {
    final AtomicLong ksize = new AtomicLong(0);
    final AtomicLong vsize = new AtomicLong(0);
    final EntryVisitor<String, CloseableList> r = new EntryVisitor<String, CloseableList>() {

      @Override
      public void each(String k, CloseableList v) {
        ksize.addAndGet(v.map.size());
        vsize.incrementAndGet();
      }

    };
    synchronized (lock) {
      Lazy.LAZY().RamDirector.forEach(r);
    }
    return ksize.get() + "@" + vsize.get();
  }

  /**
   * The whole entry for the key is removed under the lock, and its streams are closed after the
   * lock is released. Each close then calls clean, which finds no entry and returns. One failing
   * close is logged and does not stop the rest.
   */
  private static void cleanOpen(Path p) {
    String s = Utils.pathToString(p);
    LOG.info("cleanOpen entry " + s);
    try {
      CloseableList toClose = null;
      synchronized (lock) {
        toClose = Lazy.LAZY().RamDirector.remove(s);
      }
      if (toClose == null)
        return;
      for (Map.Entry<Long, Closeable> l : toClose.map.entrySet()) {
        LOG.info("cleanOpen for del " + l.getKey() + " " + s);
        try {
          l.getValue().close();
        } catch (Throwable t) {
          LOG.error("cleanOpen for del " + s, t);
        }
      }
    } catch (Throwable t) {
      LOG.error("cleanOpen for del " + s, t);
    }
  }

  public FileStatus[] listStatus(Path f) throws IOException {
    return fs.listStatus(f);
  }

  public void setWorkingDirectory(Path new_dir) {
    fs.setWorkingDirectory(new_dir);
  }

  public Path getWorkingDirectory() {
    return fs.getWorkingDirectory();
  }

  public boolean mkdirs(Path f, FsPermission permission) throws IOException {
    return fs.mkdirs(f, permission);
  }

  public FileStatus getFileStatus(Path f) throws IOException {
    return fs.getFileStatus(f);
  }

  /**
   * The key is computed once here and is what the stream later deregisters under.
   */
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    String key = Utils.pathToString(f);
    return new YDBFSDataInputStream(key, fs.open(f, bufferSize));
  }

  /**
   * Input stream that registers itself under its path key with a process-wide unique id from UUID.
   */
  public static class YDBFSDataInputStream extends FSDataInputStream implements Cloneable {
    long uuid = UUID.incrementAndGet();
    String strkey;

    public YDBFSDataInputStream(String key, InputStream in) {
      super(in);
      this.strkey = key;
      LOG.info("open input " + uuid + "," + this.strkey);
      register(this.strkey, uuid, this);
    }

    /**
     * The copy shares the wrapped stream and the lock object with the original, but gets a new id
     * and its own registration.
     */
    public YDBFSDataInputStream clone() { // 浅拷贝
      try {
        YDBFSDataInputStream r = (YDBFSDataInputStream) super.clone();
        r.uuid = UUID.incrementAndGet();
        LOG.info("clone input " + uuid + "," + this.strkey);
        register(r.strkey, r.uuid, r);
        return r;
      } catch (CloneNotSupportedException e) {
        throw new Error("This cannot happen: Failing to clone DataInput");
      }

    }

    boolean isClose = false;
    Object lock = new Object();

    /**
     * The isClose flag, checked under lock, lets the underlying close run only on the first call.
     * clean runs on every call, in finally, even if closing throws.
     */
    public void close() throws IOException {
      boolean doActual = true;
      try {
        synchronized (lock) {
          if (isClose) {
            doActual = false;
          }
          isClose = true;
        }
        if (doActual)
          super.close();
      } finally {
        LOG.info("close input " + doActual + "," + uuid + " " + this.strkey);
        clean(strkey, uuid);
      }
    }
  }

  /**
   * Source of stream ids; it starts at 0 and the first stream gets 1.
   */
  static AtomicLong UUID = new AtomicLong(0);

  /**
   * The open streams of one path, keyed by stream id.
   */
  public static class CloseableList {
    ConcurrentHashMap<Long, Closeable> map = new ConcurrentHashMap<Long, Closeable>(2);
  }

  /**
   * Holds the shared stream registry. It is built on the first LAZY() call, and at that point the
   * UniqConfig limits are read.
   */
  public static class Lazy {
    /**
     * Open streams registered per path key.
     */
    public ObjectCache<String, CloseableList> RamDirector = new ObjectCache<String, CloseableList>(
        UniqConfig.INSTANCE().HDFSmaxOpens(), new TimerPools("descrpitor"), UniqConfig.INSTANCE().HDFSopentimes(), 3,
        null, null);

    private static Object LOCK = new Object();
    private static Lazy LAZYY = null;

    public static Lazy LAZY() {
      synchronized (LOCK) {
        if (LAZYY == null)
          LAZYY = new Lazy();
        return LAZYY;
      }
    }
  }

  private static Object lock = new Object();

  /**
   * Creates the key's list on first use; a repeated id replaces the earlier stream.
   */
  public static void register(String key, long id, Closeable local) {
    synchronized (lock) {
      CloseableList s = Lazy.LAZY().RamDirector.get(key);
      if (s == null) {
        s = new CloseableList();
        Lazy.LAZY().RamDirector.put(key, s);
      }
      s.map.put(id, local);
    }
  }

  /**
   * Removes one id, and drops the key once its list is empty so empty entries do not build up.
   * Unknown keys are ignored.
   */
  public static void clean(String key, long id) {
    synchronized (lock) {
      CloseableList s = Lazy.LAZY().RamDirector.get(key);
      if (s == null)
        return;
      s.map.remove(Long.valueOf(id));
      if (s.map.size() == 0) {
        Lazy.LAZY().RamDirector.remove(key);
      }
    }

  }

  /**
   * Passes null statistics to the wrapping stream.
   */
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
      short replication, long blockSize, Progressable progress) throws IOException {
    String key = Utils.pathToString(f);
    return new YDBFSDataOutputStream(key, fs.create(f, permission, overwrite, bufferSize, replication, blockSize,
        progress), null);
  }

  /**
   * Output counterpart of YDBFSDataInputStream, with the same registration, cloning and
   * single-close rules.
   */
  public static class YDBFSDataOutputStream extends FSDataOutputStream implements Cloneable {
    long uuid = UUID.incrementAndGet();
    String strkey;

    public YDBFSDataOutputStream(String key, OutputStream in, org.apache.hadoop.fs.FileSystem.Statistics stats) throws IOException {
      super(in, stats);
      this.strkey = key;
      LOG.info("open output " + uuid + "," + this.strkey);
      register(this.strkey, uuid, this);
    }

    public YDBFSDataOutputStream clone() { // 浅拷贝
      try {
        YDBFSDataOutputStream r = (YDBFSDataOutputStream) super.clone();
        r.uuid = UUID.incrementAndGet();
        LOG.info("clone output " + uuid + "," + this.strkey);
        register(r.strkey, r.uuid, r);
        return r;
      } catch (CloneNotSupportedException e) {
        throw new Error("This cannot happen: Failing to clone DataInput");
      }

    }

    boolean isClose = false;
    Object lock = new Object();

    public void close() throws IOException {
      boolean doActual = true;
      try {
        synchronized (lock) {
          if (isClose) {
            doActual = false;
          }
          isClose = true;
        }
        if (doActual)
          super.close();
      } finally {
        LOG.info("close input " + doActual + "," + uuid + " " + this.strkey);
        clean(strkey, uuid);
      }
    }
  }

  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
    String key = Utils.pathToString(f);
    return new YDBFSDataOutputStream(key, fs.append(f, bufferSize, progress), null);
  }
}
