/*
 * Wraps one Lucene Directory and holds the current AtomReaderWrapper over it. The reader is opened
 * lazily and refreshed by reopen through openIfChanged. A reader that is replaced, or dropped by
 * close, goes to a single process-wide daemon scheduler that closes it CLOSE_DELAY_SECS later
 * rather than at once. Static counters track the readers opened, closed and live in the whole
 * process, and an access-ordered map keeps the names of recently opened directories for status
 * output.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.store.Directory;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The opened reader of one index directory. It opens on first use, and reopen() moves it to the
 * directory's latest commit. A replaced reader is closed a while later, so searches still running
 * on it finish.
 */
public class IndexSearcherRef {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.IndexSearcherRef");
	static final long CLOSE_DELAY_SECS = 60;

	private static final AtomicLong ID_SEQ = new AtomicLong(0);
	private static final AtomicInteger OPENED = new AtomicInteger(0);
	private static final AtomicInteger CLOSED = new AtomicInteger(0);
	private static final AtomicInteger LIVE = new AtomicInteger(0);
	/**
	 * Because the map is access-ordered and removeEldestEntry is overridden, only the 8 most
	 * recently opened names are kept. Putting a ninth name drops the one touched least recently.
	 */
	private static final LinkedHashMap<String, Long> LRU = new LinkedHashMap<String, Long>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
			return size() > 8;
		}
	};
	private static ScheduledExecutorService CLOSER = null;

	public final long indexId = ID_SEQ.incrementAndGet();
	private final String uuid;
	private final String path;
	private final Directory directory;
	private final String name;
	private final IndexSchema schema;
	private AtomReaderWrapper current = null;
	private boolean closed = false;

	public IndexSearcherRef(String uuid, String path, Directory directory, String name, IndexSchema schema) {
		this.uuid = uuid;
		this.path = path;
		this.directory = directory;
		this.name = name;
		this.schema = schema;
	}

	/**
	 * The opened reader; with useCache false it is first moved to the latest commit. Null when
	 * the directory holds no index yet.
	 */
	public AtomReaderWrapper getAtomReader(boolean useCache) throws IOException {
		// A cached reader is returned under the lock. reopen is called outside this block and
		// takes the same lock itself.
		synchronized (this) {
			if (current != null && useCache) {
				return current;
			}
		}
		// Between the two blocks another thread may reopen or close this ref. The second block
		// returns whatever current holds then, which is null after a close or for an empty
		// directory.
		reopen();
		synchronized (this) {
			return current;
		}
	}

	public AtomReaderWrapper getSearcher(boolean useCache) throws IOException {
		return getAtomReader(useCache);
	}

	public synchronized void reopen() throws IOException {
		// Reopening clears the closed flag, so a ref that was closed opens a reader again on its
		// next use.
		closed = false;
		if (current == null) {
			// When the directory has no index, current stays null and nothing is counted.
			if (!DirectoryReader.indexExists(directory)) {
				return;
			}
			current = new AtomReaderWrapper(DirectoryReader.open(directory));
			opened();
			return;
		}
		// openIfChanged returns null when there is no newer commit. In that case the current
		// reader stays and the counters do not move.
		DirectoryReader newer = DirectoryReader.openIfChanged(current.getReader());
		if (newer != null) {
			// The old reader is only scheduled for closing, because searches that already hold it
			// may still be running.
			closeLater(current.getReader());
			current = new AtomReaderWrapper(newer);
			opened();
		}
	}

	private void opened() {
		OPENED.incrementAndGet();
		LIVE.incrementAndGet();
		synchronized (LRU) {
			LRU.put(name, System.currentTimeMillis());
		}
	}

	public void close() {
		DirectoryReader r = null;
		synchronized (this) {
			closed = true;
			if (current != null) {
				r = current.getReader();
				current = null;
			}
		}
		if (r != null) {
			// Scheduling happens after this ref's lock is released, so the class lock in
			// closeLater is never taken while this lock is held.
			closeLater(r);
		}
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	private static void closeLater(final DirectoryReader r) {
		synchronized (IndexSearcherRef.class) {
			// The scheduler is created once, on first need, under the class lock. Its single
			// thread is a daemon, so it does not keep the JVM alive.
			if (CLOSER == null) {
				CLOSER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable run) {
						Thread t = new Thread(run, "IndexSearcherRef_close");
						t.setDaemon(true);
						return t;
					}
				});
			}
		}
		// Each reader is closed CLOSE_DELAY_SECS (60) seconds after this call. A close that fails
		// is logged and still counted, so LIVE goes down either way.
		CLOSER.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					r.close();
				} catch (Throwable e) {
					LOG.error("close", e);
				}
				CLOSED.incrementAndGet();
				LIVE.decrementAndGet();
			}
		}, CLOSE_DELAY_SECS, TimeUnit.SECONDS);
	}

	public IndexReaderContext getIndexContext() {
		try {
			AtomReaderWrapper w = getAtomReader(true);
			return w == null ? null : w.getReader().getContext();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public Directory getDirectory() {
		return directory;
	}

	public IndexSchema getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getRootPath() {
		return UniqConfig.INSTANCE().TableBasePath();
	}

	public String getTableName() {
		return schema == null ? null : schema.getTableName();
	}

	/**
	 * The partition folder: the directory sits in PARTITION/SHARD/.
	 */
	public String getPartition() {
		// For the path /base/t/p1/3/data, the parent is /base/t/p1/3 and the result is the name of
		// that folder's parent, p1. A path with fewer than two parents gives an empty string.
		Path p = new Path(path).getParent();
		if (p == null || p.getParent() == null) {
			return "";
		}
		return p.getParent().getName();
	}

	/**
	 * This directory instance.
	 */
	public Object getCacheKey() {
		return uuid;
	}

	/**
	 * The commit the reader shows now.
	 */
	public Object getCacheSubKey() {
		AtomReaderWrapper w;
		synchronized (this) {
			w = current;
		}
		// -1 means no reader is open. Otherwise the value is the DirectoryReader version, which
		// changes after reopen picks up a new commit.
		return w == null ? -1L : w.getReader().getVersion();
	}

	public String h() {
		// Joins the hex hash of the path with the per-instance id, so two refs over the same path
		// still give different strings.
		return Integer.toHexString(path.hashCode()) + "-" + indexId;
	}

	@Override
	public String toString() {
		return "IndexSearcherRef(" + name + "," + path + ")";
	}

	/**
	 * {opened, closed, open now} readers of this process.
	 */
	public static int[] createStat() {
		// Each counter is read on its own, so the three numbers may come from slightly different
		// moments.
		return new int[] { OPENED.get(), CLOSED.get(), LIVE.get() };
	}

	public static String getLru() {
		synchronized (LRU) {
			return new ArrayList<String>(LRU.keySet()).toString();
		}
	}

	public static String describe(int[] stat, String lru) {
		return "open:" + stat[0] + ",close:" + stat[1] + ",live:" + stat[2] + ",lru:" + lru;
	}

	public static void fillStat(LinkedHashMap<String, String> kvs) {
		int[] stat = createStat();
		// Only the three counters are written into the map; the LRU names are not.
		kvs.put("reader_open_lyn", String.valueOf(stat[0]));
		kvs.put("reader_close_lyn", String.valueOf(stat[1]));
		kvs.put("reader_live_lyn", String.valueOf(stat[2]));
	}

	public static int getCacheSize() {
		return LIVE.get();
	}
}
