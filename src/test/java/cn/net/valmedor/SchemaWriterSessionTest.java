/*
 * Exercises SchemaWriterSession on a fresh shard directory: rows go through writeAhead and then
 * commitLog, are flushed or synced, and the session is closed. A second session is then opened on
 * the same path with the same schema and must count the same rows. The second test syncs one row
 * before logging another, so the reopened shard must hold each name exactly once.
 */
package cn.net.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;

import org.apache.solr.schema.IndexSchema;
import org.junit.Test;

public class SchemaWriterSessionTest {

	@Test
	public void loggedRowsAreSeenAfterReopen() throws Exception {
		String shard = StorageTestSupport.newShard().getAbsolutePath();
		IndexSchema schema = StorageTestSupport.schema();
		SchemaWriterSession s = new SchemaWriterSession(shard, schema, WriterRegistry.ydb);
		s.init();
		// last keeps the previous transaction id, so the loop asserts that every writeAhead
		// returns a strictly larger id than the one before; starting from 0 also requires the
		// first id to be positive.
		long last = 0;
		for (String name : new String[] { "x", "y" }) {
			YdbInputDocument d = StorageTestSupport.row(name, 7);
			long txid = s.writeAhead(d);
			assertTrue(txid > last);
			last = txid;
			s.commitLog(d);
		}
		s.flush();
		// A null name makes count add numDocs of every leaf, so 2 means both x and y are
		// searchable after flush and before close.
		assertEquals(2, StorageTestSupport.count(s.getSearchers(true), null));
		s.close();
		assertTrue(s.needsReopen());

		SchemaWriterSession again = new SchemaWriterSession(shard, schema, WriterRegistry.ydb);
		again.init();
		assertEquals(2, StorageTestSupport.count(again.getSearchers(true), null));
		assertEquals(1, StorageTestSupport.count(again.getSearchers(true), "y"));
		again.close();
	}

	@Test
	public void logRowsAlreadyOnDiskAreNotWrittenTwice() throws Exception {
		String shard = StorageTestSupport.newShard().getAbsolutePath();
		IndexSchema schema = StorageTestSupport.schema();
		SchemaWriterSession s = new SchemaWriterSession(shard, schema, WriterRegistry.ydb);
		s.init();
		YdbInputDocument d = StorageTestSupport.row("z", 1);
		s.writeAhead(d);
		s.commitLog(d);
		// z is synced to disk before w is only logged; after reopen each is expected exactly once,
		// so a row both on disk and in the log must not be added again.
		s.sync();
		YdbInputDocument later = StorageTestSupport.row("w", 2);
		s.writeAhead(later);
		s.commitLog(later);
		s.flush();
		s.close();

		SchemaWriterSession again = new SchemaWriterSession(shard, schema, WriterRegistry.ydb);
		again.init();
		assertEquals(1, StorageTestSupport.count(again.getSearchers(true), "z"));
		assertEquals(1, StorageTestSupport.count(again.getSearchers(true), "w"));
		again.close();
	}
}
