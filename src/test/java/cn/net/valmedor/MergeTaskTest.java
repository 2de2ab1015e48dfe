/*
 * Builds three source index directories of two rows each, gives them txids 100, 101 and 102,
 * merges them with MergeTask into a new target directory, and checks the finished flag, six
 * documents in a single segment, and that the target keeps the highest txid. dir wraps a folder in
 * the same DirectoryInfo setup for the sources and the target.
 */
package cn.net.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.solr.schema.IndexSchema;
import org.junit.Test;

public class MergeTaskTest {

	/**
	 * Each DirectoryInfo uses an NIOFSDirectory wrapped in a TimedDirectory with its own
	 * BlockFileRef.
	 */
	static DirectoryInfo dir(File f, IndexSchema schema) throws Exception {
		return new DirectoryInfo(f.getAbsolutePath(), f.getName(), schema, new TimedDirectory(new NIOFSDirectory(f.toPath()), new BlockFileRef(5000)));
	}

	@Test
	public void mergesSegmentDirectoriesIntoOneWithTheLatestTxid() throws Exception {
		File base = StorageTestSupport.newShard();
		IndexSchema schema = StorageTestSupport.schema();
		SchemaWriterSession rows = new SchemaWriterSession(base.getAbsolutePath(), schema, WriterRegistry.ydb);
		ArrayList<DirectoryInfo> sources = new ArrayList<DirectoryInfo>();
		long txid = 100;
		for (String name : new String[] { "a", "b", "c" }) {
			DirectoryInfo d = dir(new File(base, "src_" + name), schema);
			// CREATE mode starts each source index empty, so each holds just the two rows added
			// below.
			IndexWriter w = new IndexWriter(d.getDirectory(), rows.writerConfig(IndexWriterConfig.OpenMode.CREATE));
			w.addDocument(rows.toDocument(StorageTestSupport.row(name, 1)));
			w.addDocument(rows.toDocument(StorageTestSupport.row(name + name, 2)));
			w.close();
			// txid++ gives the sources 100, 101 and 102; writeTxid stores each value with its
			// directory.
			d.updateTxid(txid++);
			d.writeTxid();
			// The list gets a new DirectoryInfo over the same folder, opened after the txid was
			// written.
			sources.add(dir(new File(base, "src_" + name), schema));
		}
		DirectoryInfo target = dir(new File(base, "merged"), schema);
		AtomicBoolean finished = new AtomicBoolean(false);
		AtomicReference<MergeStats> result = new AtomicReference<MergeStats>();
		IndexWriterConfig conf = rows.writerConfig(IndexWriterConfig.OpenMode.CREATE);
		conf.setMergeScheduler(new ErrorCapturingMergeScheduler());
		MergeStats stats = new MergeTask(new Exception("test"), new BlockFileRef(5000), schema, sources, target, conf, finished, result, 0, "test").merge();

		assertTrue(finished.get());
		// Three sources with two rows each give six documents.
		assertEquals(6, stats.numDocs);
		assertEquals(1, target.getWriter().getAtomReader(false).getReader().leaves().size());
		assertEquals(6, SegmentStats.collectStats(target.getDirectory())[0]);
		// Reopening the merged folder reads txid 102, the highest of the three sources.
		assertEquals(102, dir(new File(base, "merged"), schema).getTxid());
	}
}
