/*
 * Each test builds its own table through table(), which validates a create statement into a schema
 * file, opens a write session for shard 0 of partition p1 through SolrCoreCache, writes rows a, b
 * and c, and syncs. command() builds the parameters SqlCommandHandler.handle reads: the
 * SQL-command flag, table, partition and the command key itself. rows() then counts through a
 * searcher taken from the same cache. Every test uses its own table name, so their shards never
 * share a directory.
 */
package cn.net.valmedor;

import static org.junit.Assert.assertEquals;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL commands through SqlCommandHandler.handle on shard 0 of a table with a schema file.
 */
public class SqlCommandHandlerTest {
	static int tables = 0;

	@BeforeClass
	public static void setUp() throws Exception {
		// base() sets the process config, including ydb.hdfs.path, once before any table path is
		// resolved in these tests.
		StorageTestSupport.base();
		WorkerRegistry.addWorkerId(0);
	}

	/**
	 * A table with a schema file and rows a, b, c synced to disk in partition p1; its shard path.
	 */
	static String table(String table) throws Exception {
		StringBuffer exp = new StringBuffer();
		// validate fills exp with the schema text, which is then written as the table's schema
		// file.
		CreateSqlValidator.validate("create table " + table + "(" + StorageTestSupport.COLUMNS + ")", exp);
		File schemaFile = new File(CachePathResolver.schemaPath(table));
		// The parent directories are created first because Files.write does not create missing
		// directories.
		schemaFile.getParentFile().mkdirs();
		Files.write(schemaFile.toPath(), exp.toString().getBytes(StandardCharsets.UTF_8));
		String shard = PartitionPath.shardPath(table, "p1", 0);
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(table, "p1"));
		SchemaWriterSession s = SolrCoreCache.INSTANCE().getRealTime(shard, schema, OPENTYPE.forwrite);
		s.write(StorageTestSupport.row("a", 1));
		s.write(StorageTestSupport.row("b", 2));
		s.write(StorageTestSupport.row("c", 3));
		// The sync puts a, b and c on disk before any command runs, so later tests can tell synced
		// rows from rows only written.
		s.sync();
		return shard;
	}

	static ModifiableSolrParams command(String table, String command) {
		ModifiableSolrParams p = new ModifiableSolrParams();
		p.set("ydb.sql.command", "true");
		p.set("ydb.tablename", table);
		p.set("ydb.partions", "p1");
		// The command is a parameter key set to true, for example ydb.truncate=true.
		p.set(command, "true");
		return p;
	}

	static int rows(String shard, String name) throws Exception {
		// The count runs with StorageTestSupport.schema, which is built from the same COLUMNS as
		// the table; a null name counts every live document.
		return StorageTestSupport.count(SolrCoreCache.INSTANCE().getIndexSearch(shard, StorageTestSupport.schema(), true), name);
	}

	@Test
	public void deleteByQueryRemovesOnlyMatchingRows() throws Exception {
		String shard = table("cmd_delete");
		ModifiableSolrParams p = command("cmd_delete", "ydb.delete.query");
		// fq limits the delete to name:b, so of a, b and c two rows remain, b gives 0 and a still
		// gives 1.
		p.set("fq", "name:b");
		SqlCommandHandler.handle(p);
		assertEquals(2, rows(shard, null));
		assertEquals(0, rows(shard, "b"));
		assertEquals(1, rows(shard, "a"));
	}

	@Test
	public void truncateEmptiesThePartition() throws Exception {
		String shard = table("cmd_truncate");
		// d is written after the sync and not synced itself; truncate must clear it together with
		// the synced rows, and no index_ directory may remain in the shard.
		SolrCoreCache.INSTANCE().getRealTime(shard, StorageTestSupport.schema(), OPENTYPE.forwrite).write(StorageTestSupport.row("d", 4));
		SqlCommandHandler.handle(command("cmd_truncate", "ydb.truncate"));
		assertEquals(0, rows(shard, null));
		assertEquals(0, new File(shard).listFiles((d, n) -> n.startsWith("index_")).length);
	}

	@Test
	public void syncAndSyncToRamLeaveRowsReadable() throws Exception {
		String shard = table("cmd_sync");
		SchemaWriterSession s = SolrCoreCache.INSTANCE().getRealTime(shard, StorageTestSupport.schema(), OPENTYPE.forwrite);
		s.write(StorageTestSupport.row("d", 4));
		// d is only written, so the count of 4 (a, b, c, d) after ydb.sync.ram shows unsynced rows
		// become readable; after e and ydb.sync the count is 5 and memoryAge is expected to be 0.
		SqlCommandHandler.handle(command("cmd_sync", "ydb.sync.ram"));
		assertEquals(4, rows(shard, null));
		s.write(StorageTestSupport.row("e", 5));
		SqlCommandHandler.handle(command("cmd_sync", "ydb.sync"));
		assertEquals(5, rows(shard, null));
		assertEquals(0, s.memoryAge());
	}

	@Test
	public void commitJobThenNonFinalMerge() throws Exception {
		String shard = table("cmd_commit");
		SchemaWriterSession s = SolrCoreCache.INSTANCE().getRealTime(shard, StorageTestSupport.schema(), OPENTYPE.forwrite);
		s.write(StorageTestSupport.row("d", 4));
		// After the commit job the session is expected to hold two directories; the first
		// maybeMergeNonFinal merges them into one and returns true, a second call finds nothing to
		// merge and returns false, and all 4 rows stay readable.
		SqlCommandHandler.handle(command("cmd_commit", "ydb.commit.job"));
		assertEquals(2, s.directoryCount());
		assertEquals(true, s.maybeMergeNonFinal());
		assertEquals(1, s.directoryCount());
		assertEquals(4, rows(shard, null));
		assertEquals(false, s.maybeMergeNonFinal());
	}
}
