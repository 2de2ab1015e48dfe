/*
 * Tests SolrCoreCache on folders from StorageTestSupport.newShard(). Rows written through a
 * real-time writer session can be searched after sync. A shard folder that does not exist has no
 * searchers, fails to open with OPENTYPE.mustExists_forwrite by throwing a RuntimeException, and
 * is not created.
 */
package org.apache.solr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.net.valmedor.IndexSearcherRef;
import cn.net.valmedor.SchemaWriterSession;
import cn.net.valmedor.StorageTestSupport;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import java.io.File;

import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.junit.Test;

public class SolrCoreCacheTest {

	@Test
	public void writtenRowsAreReadBackAfterCommit() throws Exception {
		// The shard path nests t1/p1/0 inside the new shard folder.
		String shard = StorageTestSupport.newShard().getAbsolutePath() + "/t1/p1/0";
		IndexSchema schema = StorageTestSupport.schema();
		SchemaWriterSession s = SolrCoreCache.INSTANCE().getRealTime(shard, schema, OPENTYPE.forwrite);
		s.write(StorageTestSupport.row("a", 1));
		s.write(StorageTestSupport.row("b", 2));
		s.write(StorageTestSupport.row("c", 3));
		// The reads below expect all three rows, which are written before the sync.
		s.sync();

		IndexSearcherRef[] refs = SolrCoreCache.INSTANCE().getIndexSearch(shard, schema, true);
		YdbLeafReader[] leaves = YdbLeafReader.ydbReder(refs, shard, false);
		// The three rows come back as one leaf whose reader counts 3 documents, one of them
		// matching "b".
		assertEquals(1, leaves.length);
		assertEquals(3, leaves[0].contex.reader().numDocs());
		assertEquals(1, StorageTestSupport.count(refs, "b"));
		assertEquals(schema.getTableName(), leaves[0].parent.getTableName());
	}

	@Test
	public void missingShardHasNoSearchersAndCannotBeOpenedForCommands() throws Exception {
		String shard = new File(StorageTestSupport.newShard(), "absent").getAbsolutePath();
		IndexSchema schema = StorageTestSupport.schema();
		assertEquals(0, SolrCoreCache.INSTANCE().getIndexSearch(shard, schema, true).length);
		try {
			SolrCoreCache.INSTANCE().getRealTime(shard, schema, OPENTYPE.mustExists_forwrite);
			fail();
		} catch (RuntimeException expected) {
		}
		// The failed open leaves no folder behind.
		assertEquals(false, new File(shard).exists());
	}
}
