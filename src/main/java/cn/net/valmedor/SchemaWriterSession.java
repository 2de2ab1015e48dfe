package cn.net.valmedor;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.EditLogTransId;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live index of one shard (TABLE/PARTITION/SHARD). Rows go into an in-memory buffer; the
 * buffer moves to RAM segments (flushToRam) or to a new index directory on disk (sync), each with
 * the txid of its last logged row. Rows written ahead (writeAhead) are in the edit log first; at
 * init the log rows above the disk txid are written into the buffer again. Small disk directories
 * are merged into one by maybeMergeNonFinal.
 *
 * On disk: SHARD/index_N/ (one Lucene index each, with a txid file) and SHARD/editlog/log_TXID.
 */
public class SchemaWriterSession {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.SchemaWriterSession");

	private final String path;
	private final IndexSchema schema;
	private final WriterRegistry writerType;
	private final File local;
	private final File logDir;
	private final Object lock = new Object();

	private final ArrayList<DirectoryInfo> diskDirs = new ArrayList<DirectoryInfo>();
	private final ArrayList<DirectoryInfo> ramDirs = new ArrayList<DirectoryInfo>();
	private DirectoryInfo bufferInfo;
	private IndexWriter bufferWriter;
	private long bufferTxid = 0;
	private long bufferSince = 0;
	private boolean bufferChanged = false;
	private int dirSeq = 0;
	private int ramSeq = 0;

	private final EditLogTransId transId = new EditLogTransId();
	private final TreeMap<Long, File> logFiles = new TreeMap<Long, File>();
	private FileOutputStream logFile;
	private DataOutputStream logOut;

	private final BlockFileRef timer = new BlockFileRef(MillisecondClock.CLOCK.now());
	private volatile IndexSearcherRef[] searchers = new IndexSearcherRef[0];
	private final AtomicBoolean committing = new AtomicBoolean(false);
	private volatile boolean closed = false;
	private boolean inited = false;

	public SchemaWriterSession(String path, IndexSchema schema, WriterRegistry writerType) {
		this.path = path;
		this.schema = schema;
		this.writerType = writerType;
		this.local = new File(new org.apache.hadoop.fs.Path(path).toUri().getPath());
		this.logDir = new File(local, "editlog");
	}

	public String getName() {
		return path;
	}

	public WriterRegistry getWriterType() {
		return writerType;
	}

	public IndexSchema getSchema() {
		return schema;
	}

	/**
	 * Opens the directories on disk, writes the logged rows not yet on disk into the buffer and
	 * starts a new log file.
	 */
	public void init() {
		synchronized (lock) {
			if (inited) {
				return;
			}
			try {
				local.mkdirs();
				logDir.mkdirs();
				loadDisk();
				newBuffer();
				replayLog(maxDiskTxid());
				rollLog();
				refreshSearchers();
			} catch (IOException e) {
				throw new RuntimeException("init " + path, e);
			}
			inited = true;
			closed = false;
			LOG.info("init " + path + " dirs:" + diskDirs.size() + " buffer:" + bufferWriter.numDocs());
		}
	}

	public boolean needsReopen() {
		return closed;
	}

	IndexWriterConfig writerConfig(OpenMode mode) {
		IndexWriterConfig conf = new IndexWriterConfig(schema.getIndexAnalyzer());
		conf.setOpenMode(mode);
		Ya100Codes.setCodes(conf, schema.getTableName());
		return conf;
	}

	private DirectoryInfo openDisk(File f) throws IOException {
		Directory d = new TimedDirectory(new NIOFSDirectory(f.toPath()), timer);
		return new DirectoryInfo(f.getAbsolutePath(), f.getName(), schema, d);
	}

	private void loadDisk() throws IOException {
		diskDirs.clear();
		File[] files = local.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (!f.isDirectory() || !f.getName().startsWith("index_")) {
				continue;
			}
			dirSeq = Math.max(dirSeq, Integer.parseInt(f.getName().substring("index_".length())));
			DirectoryInfo di = openDisk(f);
			if (!DirectoryReader.indexExists(di.getDirectory())) {
				// left by a sync or merge that did not finish
				LOG.info("drop unfinished " + f);
				di.getDirectory().close();
				FileUtils.deleteDirectory(f);
				continue;
			}
			diskDirs.add(di);
		}
	}

	private long maxDiskTxid() {
		long rtn = 0;
		for (DirectoryInfo d : diskDirs) {
			rtn = Math.max(rtn, d.getTxid());
		}
		return rtn;
	}

	private void newBuffer() throws IOException {
		BlockRamDirectory dir = new BlockRamDirectory(path + "/buffer");
		bufferWriter = new IndexWriter(dir, writerConfig(OpenMode.CREATE));
		bufferWriter.commit();
		bufferInfo = new DirectoryInfo(path + "/buffer", "buffer", schema, dir);
		bufferInfo.storageType = StorageType.buffer;
		bufferTxid = 0;
		bufferChanged = false;
	}

	private void dropBuffer() throws IOException {
		bufferInfo.closeWriter();
		bufferWriter.close();
	}

	Document toDocument(YdbInputDocument d) {
		Document doc = new Document();
		List<String> names = d.getNames();
		List<Object> values = d.getValues();
		for (int i = 0; i < names.size(); i++) {
			Object v = values.get(i);
			SchemaField sf = schema.getFieldOrNull(names.get(i));
			if (v == null || sf == null) {
				continue;
			}
			for (IndexableField f : sf.createFields(v, 1.0f)) {
				if (f != null) {
					doc.add(f);
				}
			}
		}
		return doc;
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("closed " + path);
		}
		if (!inited) {
			init();
		}
	}

	public void write(YdbInputDocument doc) throws IOException {
		synchronized (lock) {
			ensureOpen();
			bufferWriter.addDocument(toDocument(doc));
			if (bufferWriter.numDocs() == 1 && ramDirs.isEmpty()) {
				bufferSince = MillisecondClock.CLOCK.now();
			}
			bufferChanged = true;
		}
	}

	/**
	 * Logs the row under a new txid, which it returns and sets on doc; commitLog then writes it.
	 */
	public long writeAhead(YdbInputDocument doc) throws IOException {
		synchronized (lock) {
			ensureOpen();
			long txid = transId.incrementAndGet();
			doc.setTxid(txid);
			byte[] b = KryoSerializer.serialize(doc);
			logOut.writeLong(txid);
			logOut.writeInt(b.length);
			logOut.write(b);
			return txid;
		}
	}

	public void commitLog(YdbInputDocument doc) throws IOException {
		synchronized (lock) {
			write(doc);
			bufferTxid = Math.max(bufferTxid, doc.getTxid());
		}
	}

	/**
	 * Makes the log durable and the buffered rows readable.
	 */
	public void flush() throws IOException {
		synchronized (lock) {
			ensureOpen();
			logOut.flush();
			logFile.getChannel().force(false);
			if (bufferChanged) {
				bufferWriter.commit();
				bufferChanged = false;
				reopenRefs();
			}
		}
	}

	private void replayLog(long aboveTxid) throws IOException {
		logFiles.clear();
		File[] files = logDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.getName().startsWith("log_")) {
				logFiles.put(Long.parseLong(f.getName().substring(4)), f);
			}
		}
		int n = 0;
		for (File f : logFiles.values()) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
			try {
				while (true) {
					long txid;
					byte[] b;
					try {
						txid = in.readLong();
						b = new byte[in.readInt()];
						in.readFully(b);
					} catch (EOFException e) {
						break; // the end, or a record cut short by a crash
					}
					transId.update(txid);
					if (txid > aboveTxid) {
						YdbInputDocument doc = KryoSerializer.deserialize(b, YdbInputDocument.class);
						bufferWriter.addDocument(toDocument(doc));
						bufferTxid = Math.max(bufferTxid, txid);
						n++;
					}
				}
			} finally {
				in.close();
			}
		}
		if (n > 0) {
			bufferWriter.commit();
			bufferSince = MillisecondClock.CLOCK.now();
			LOG.info("replay " + path + " rows:" + n + " above txid " + aboveTxid);
		}
	}

	private void rollLog() throws IOException {
		if (logOut != null) {
			logOut.close();
		}
		long start = transId.get() + 1;
		File f = new File(logDir, "log_" + start);
		logFile = new FileOutputStream(f, true);
		logOut = new DataOutputStream(new BufferedOutputStream(logFile));
		logFiles.put(start, f);
	}

	/**
	 * Deletes the log files whose rows are all at or below txid; the current file stays.
	 */
	private void purgeLog(long txid) {
		List<Long> starts = new ArrayList<Long>(logFiles.keySet());
		for (int i = 0; i + 1 < starts.size(); i++) {
			if (starts.get(i + 1) - 1 <= txid) {
				File f = logFiles.remove(starts.get(i));
				f.delete();
			}
		}
	}

	private void reopenRefs() throws IOException {
		for (IndexSearcherRef r : searchers) {
			r.reopen();
		}
	}

	private void refreshSearchers() throws IOException {
		ArrayList<IndexSearcherRef> list = new ArrayList<IndexSearcherRef>();
		for (DirectoryInfo d : diskDirs) {
			list.add(d.getOrCreateWriter());
		}
		for (DirectoryInfo d : ramDirs) {
			list.add(d.getOrCreateWriter());
		}
		list.add(bufferInfo.getOrCreateWriter());
		for (IndexSearcherRef r : list) {
			r.reopen();
		}
		searchers = list.toArray(new IndexSearcherRef[list.size()]);
	}

	/**
	 * One searcher per directory: the disk directories, the RAM segments, then the buffer. With
	 * refresh, each first moves to its latest commit.
	 */
	public IndexSearcherRef[] getSearchers(boolean refresh) throws IOException {
		synchronized (lock) {
			ensureOpen();
			if (refresh) {
				reopenRefs();
			}
			return searchers;
		}
	}

	/**
	 * Milliseconds since the oldest row still held in memory was written; 0 when none is.
	 */
	public long memoryAge() {
		synchronized (lock) {
			if (closed || !inited || (bufferWriter.maxDoc() == 0 && ramDirs.isEmpty())) {
				return 0;
			}
			return MillisecondClock.CLOCK.now() - bufferSince;
		}
	}

	/**
	 * Writes the buffer and the other sources into the empty directory to. The buffer writer is
	 * closed meanwhile (adding a directory takes its write lock) and opened again if this fails.
	 */
	private void copyBufferAnd(Directory to, List<Directory> others) throws IOException {
		bufferWriter.close();
		try {
			ArrayList<Directory> sources = new ArrayList<Directory>(others);
			sources.add(bufferInfo.getDirectory());
			IndexWriter w = new IndexWriter(to, writerConfig(OpenMode.CREATE));
			try {
				w.addIndexes(sources.toArray(new Directory[sources.size()]));
				w.commit();
			} catch (IOException | RuntimeException e) {
				w.rollback();
				throw e;
			}
			w.close();
		} catch (IOException | RuntimeException e) {
			bufferWriter = new IndexWriter(bufferInfo.getDirectory(), writerConfig(OpenMode.APPEND));
			throw e;
		}
	}

	/**
	 * Moves the buffered rows to a RAM segment, where they are readable.
	 */
	public void flushToRam() throws IOException {
		synchronized (lock) {
			ensureOpen();
			bufferWriter.commit();
			if (bufferWriter.numDocs() > 0) {
				BlockRamDirectory rd = new BlockRamDirectory(path + "/ram_" + (++ramSeq));
				copyBufferAnd(rd, new ArrayList<Directory>());
				DirectoryInfo di = new DirectoryInfo(path + "/ram_" + ramSeq, "ram_" + ramSeq, schema, rd);
				di.storageType = StorageType.ram;
				di.updateTxid(bufferTxid);
				ramDirs.add(di);
				long since = bufferSince;
				bufferInfo.closeWriter();
				newBuffer();
				bufferSince = since;
			}
			refreshSearchers();
		}
	}

	/**
	 * Moves the RAM segments and the buffer into a new directory on disk, with their highest txid,
	 * and drops the log files below it.
	 */
	public void sync() throws IOException {
		synchronized (lock) {
			ensureOpen();
			logOut.flush();
			logFile.getChannel().force(false);
			bufferWriter.commit();
			ArrayList<Directory> sources = new ArrayList<Directory>();
			long txid = bufferTxid;
			for (DirectoryInfo d : ramDirs) {
				sources.add(d.getDirectory());
				txid = Math.max(txid, d.getTxid());
			}
			if (bufferWriter.numDocs() > 0 || !sources.isEmpty()) {
				File f = new File(local, String.format("index_%06d", ++dirSeq));
				DirectoryInfo di = openDisk(f);
				copyBufferAnd(di.getDirectory(), sources);
				di.updateTxid(txid);
				di.writeTxid();
				diskDirs.add(di);
				for (DirectoryInfo d : ramDirs) {
					d.closeWriter();
				}
				ramDirs.clear();
				bufferInfo.closeWriter();
				newBuffer();
				LOG.info("sync " + path + " -> " + f.getName() + " txid:" + txid);
			}
			rollLog();
			purgeLog(maxDiskTxid());
			refreshSearchers();
		}
	}

	/**
	 * Drops what is held in memory and loads the shard from disk again; the logged rows above
	 * txid (and above the disk txid) are written into the buffer again.
	 */
	public void resetTo(long txid) throws IOException {
		synchronized (lock) {
			ensureOpen();
			logOut.flush();
			closeRefs();
			for (DirectoryInfo d : diskDirs) {
				d.getDirectory().close();
			}
			ramDirs.clear();
			dropBuffer();
			loadDisk();
			newBuffer();
			replayLog(Math.max(txid, maxDiskTxid()));
			rollLog();
			refreshSearchers();
		}
	}

	/**
	 * Reopens every searcher on its latest commit; with reload, the list of directories is built
	 * again as well.
	 */
	public void reopen(boolean reload) throws IOException {
		synchronized (lock) {
			ensureOpen();
			if (reload) {
				refreshSearchers();
			} else {
				reopenRefs();
			}
		}
	}

	/**
	 * Deletes every row: on disk, in RAM, in the buffer and in the log.
	 */
	public void truncate() throws IOException {
		synchronized (lock) {
			ensureOpen();
			for (DirectoryInfo d : diskDirs) {
				IndexWriter w = new IndexWriter(d.getDirectory(), writerConfig(OpenMode.CREATE_OR_APPEND));
				try {
					w.deleteAll();
					w.commit();
				} catch (IOException | RuntimeException e) {
					w.rollback();
					throw e;
				}
				w.close();
			}
			for (DirectoryInfo d : ramDirs) {
				d.closeWriter();
			}
			ramDirs.clear();
			dropBuffer();
			newBuffer();
			logOut.close();
			logOut = null;
			for (File f : logFiles.values()) {
				f.delete();
			}
			logFiles.clear();
			rollLog();
			refreshSearchers();
			LOG.info("truncate " + path);
		}
	}

	/**
	 * Removes the disk directories that hold no documents.
	 */
	public void clearSegments() throws IOException {
		synchronized (lock) {
			ensureOpen();
			ArrayList<DirectoryInfo> keep = new ArrayList<DirectoryInfo>();
			for (DirectoryInfo d : diskDirs) {
				if (SegmentStats.collectStats(d.getDirectory())[1] > 0) {
					keep.add(d);
				} else {
					removeDisk(d);
				}
			}
			diskDirs.clear();
			diskDirs.addAll(keep);
			refreshSearchers();
		}
	}

	private void removeDisk(DirectoryInfo d) throws IOException {
		d.closeWriter();
		d.getDirectory().close();
		FileUtils.deleteDirectory(new File(d.path));
		LOG.info("remove " + d.path);
	}

	public void deleteByQuery(QueryList queryList) throws IOException {
		Query q = ParamsUitls.QueryForDelete(queryList);
		synchronized (lock) {
			ensureOpen();
			for (DirectoryInfo d : diskDirs) {
				d.deleteByQuery(q);
			}
			for (DirectoryInfo d : ramDirs) {
				d.deleteByQuery(q);
			}
			bufferWriter.deleteDocuments(q);
			bufferWriter.commit();
			bufferChanged = false;
			reopenRefs();
			LOG.info("deleteByQuery " + path + " " + q);
		}
	}

	/**
	 * Makes the log durable and commits the buffer, ahead of commitJob.
	 */
	public void prepareCommit() throws IOException {
		synchronized (lock) {
			ensureOpen();
			logOut.flush();
			logFile.getChannel().force(false);
			bufferWriter.commit();
			bufferChanged = false;
		}
	}

	public void setCommitting(boolean committing) {
		this.committing.set(committing);
	}

	public boolean isCommitting() {
		return committing.get();
	}

	/**
	 * Commits a job's rows: everything held in memory goes to disk.
	 */
	public void commitJob(String partitionKey) throws IOException {
		LOG.info("commitJob " + path + " " + partitionKey);
		sync();
	}

	/**
	 * Merges the disk directories that are not final (not above ydb.realtime.index.maxfilesize)
	 * into one, when there are two or more. True when it merged.
	 */
	public boolean maybeMergeNonFinal() throws Exception {
		synchronized (lock) {
			ensureOpen();
			ArrayList<DirectoryInfo> merge = new ArrayList<DirectoryInfo>();
			for (DirectoryInfo d : diskDirs) {
				if (!new DirectoryInfoKVPair(d.getName(), d).isFinalIndex(false)) {
					merge.add(d);
				}
			}
			if (merge.size() < 2) {
				return false;
			}
			File f = new File(local, String.format("index_%06d", ++dirSeq));
			DirectoryInfo target = openDisk(f);
			IndexWriterConfig conf = writerConfig(OpenMode.CREATE);
			conf.setMergeScheduler(new ErrorCapturingMergeScheduler());
			AtomicBoolean finished = new AtomicBoolean(false);
			AtomicReference<MergeStats> result = new AtomicReference<MergeStats>();
			try {
				new MergeTask(new Exception("nonfinal merge " + path), timer, schema, merge, target, conf, finished, result, 0, "nonfinal@" + path).merge();
			} catch (Exception e) {
				target.closeWriter();
				target.getDirectory().close();
				FileUtils.deleteDirectory(f);
				throw e;
			}
			diskDirs.removeAll(merge);
			for (DirectoryInfo d : merge) {
				removeDisk(d);
			}
			diskDirs.add(target);
			refreshSearchers();
			return finished.get();
		}
	}

	private void closeRefs() {
		for (DirectoryInfo d : diskDirs) {
			d.closeWriter();
		}
		for (DirectoryInfo d : ramDirs) {
			d.closeWriter();
		}
		if (bufferInfo != null) {
			bufferInfo.closeWriter();
		}
	}

	/**
	 * Closes the writers, readers and log; needsReopen() is true afterwards.
	 */
	public void close() {
		synchronized (lock) {
			if (closed) {
				return;
			}
			closed = true;
			if (!inited) {
				return;
			}
			try {
				closeRefs();
				if (logOut != null) {
					logOut.close();
				}
				bufferWriter.close();
				for (DirectoryInfo d : diskDirs) {
					d.getDirectory().close();
				}
			} catch (IOException e) {
				LOG.error("close " + path, e);
			}
			inited = false;
			LOG.info("close " + path);
		}
	}

	public int directoryCount() {
		synchronized (lock) {
			return diskDirs.size() + ramDirs.size();
		}
	}

	@Override
	public String toString() {
		return "SchemaWriterSession(" + path + ")";
	}
}
