/*
 * Writes small shards through SchemaWriterSession, runs the per-segment group-by of GroupByTopN
 * over them, and checks counts, aggregates, ordering, limits, filters and the merging of shard
 * results. run is stage 1 for one shard: each leaf is searched, narrowed by DocSetFilters and
 * grouped, and the per-segment maps are merged; rows and total read a merged result back as
 * Aggregator lists. The text-table tests go through SqlParser and GroupbyTopNShardQuery instead,
 * over partition shards that textTable writes once.
 */
package cn.net.valmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;
import org.junit.Test;

/**
 * Group-by on shards written through the storage code: filters, grouping, ordering and merging.
 */
public class GroupByTopNTest {
	/**
	 * Per name: a has ages 1, 3 and 6 (sum 10), b has 2 and 5 (sum 7), c has 4.
	 */
	static final String[][] ROWS = { { "a", "1" }, { "b", "2" }, { "a", "3" }, { "c", "4" }, { "b", "5" }, { "a", "6" } };

	static String shard(IndexSchema schema, String[][] rows) throws Exception {
		// Each call writes into a new shard directory, so tests do not see each other's rows.
		File dir = StorageTestSupport.newShard();
		SchemaWriterSession s = SolrCoreCache.INSTANCE().getRealTime(dir.getAbsolutePath(), schema, OPENTYPE.forwrite);
		for (String[] r : rows) {
			s.write(StorageTestSupport.row(r[0], Long.parseLong(r[1])));
		}
		// The session is synced before the path is handed to the readers in run.
		s.sync();
		return dir.getAbsolutePath();
	}

	/**
	 * Groups by the given fields and aggregates age, starting at offset 0 with at most 10 groups.
	 */
	static ModifiableSolrParams groupBy(String... fields) {
		ModifiableSolrParams p = new ModifiableSolrParams();
		p.set("facet.field", fields);
		p.set("facet.cross.fl", "age");
		p.set("facet.cross.offset", 0);
		p.set("facet.cross.limit", 10);
		return p;
	}

	/** Stage 1 of one shard: every segment filtered and grouped, then merged. */
	static HashMap<String, Object> run(String shard, IndexSchema schema, ModifiableSolrParams p) throws Exception {
		QueryList q = ParamsUitls.getQueryList(p, schema);
		List<HashMap<String, Object>> parts = new ArrayList<HashMap<String, Object>>();
		for (YdbLeafReader r : YdbLeafReader.ydbReder(SolrCoreCache.INSTANCE().getIndexSearch(shard, schema, true), shard, false)) {
			DocSet docs = ParamsUitls.Search(p, schema, 100000, r.parent, q, r, r.contex.reader());
			parts.add(GroupByTopN.computeGroupByTopN(r, p, schema, DocSetFilters.filter(r.parent, docs, r.contex.reader(), schema, p), "t", "t", new long[] { System.currentTimeMillis() }));
		}
		return GroupByTopN.mergeResults(parts, p, schema);
	}

	static List<Aggregator> rows(HashMap<String, Object> result) {
		return GroupByTopN.parseResult(result).list;
	}

	/**
	 * Adds countAll over every group, which is the number of rows that passed the filters.
	 */
	static long total(HashMap<String, Object> result) {
		long n = 0;
		for (Aggregator a : rows(result)) {
			n += a.countAll();
		}
		return n;
	}

	@Test
	public void groupsByOneAndTwoColumnsOrderedAndLimited() throws Exception {
		IndexSchema schema = StorageTestSupport.schema();
		String shard = shard(schema, ROWS);
		ModifiableSolrParams p = groupBy("name");
		// Sorting by sum(age) descending with limit 2 keeps a (10) and b (7) and drops c (4).
		p.set("facet.cross.sort.fl", "sum(age)");
		p.set("facet.cross.sort.desc", "true");
		p.set("facet.cross.limit", 2);
		List<Aggregator> list = rows(run(shard, schema, p));
		assertEquals(2, list.size());
		assertEquals("a", list.get(0).getGroupValue(0));
		assertEquals(3L, list.get(0).countAll());
		assertEquals(10.0, list.get(0).sum(0, null).doubleValue(), 0);
		assertEquals(1.0, list.get(0).min(0, null).doubleValue(), 0);
		assertEquals(6.0, list.get(0).max(0, null).doubleValue(), 0);
		// The average is 10 / 3, compared within a small tolerance.
		assertEquals(10.0 / 3, list.get(0).avg(0, null).doubleValue(), 1e-9);
		assertEquals(3L, list.get(0).count(0, null).longValue());
		assertEquals("b", list.get(1).getGroupValue(0));

		// Grouping by name and age makes each of the six rows its own group, and ascending age
		// puts (a, 1) first.
		ModifiableSolrParams p2 = groupBy("name", "age");
		p2.set("facet.cross.sort.fl", "age");
		p2.set("facet.cross.sort.desc", "false");
		List<Aggregator> list2 = rows(run(shard, schema, p2));
		assertEquals(6, list2.size());
		assertEquals("1", String.valueOf(list2.get(0).getGroupValue(1)));
		assertEquals("a", list2.get(0).getGroupValue(0));
	}

	long filtered(IndexSchema schema, String shard, String... fq) throws Exception {
		ModifiableSolrParams p = groupBy("name");
		p.set("fq", fq);
		return total(run(shard, schema, p));
	}

	@Test
	public void eachFilterKindNarrowsRows() throws Exception {
		IndexSchema schema = StorageTestSupport.schema();
		String shard = shard(schema, ROWS);
		// The filter built from the JSON condition on name with value a keeps the three a rows.
		assertEquals(3, filtered(schema, shard, SqlParser.buildSolrQueries("[{\"name\":{\"operate\":\"1\",\"value\":\"a\"}}]", schema).get(0)));
		// Negation leaves b, b and c; the OR keeps five rows; negating the OR leaves only c.
		assertEquals(3, filtered(schema, shard, "-name:a"));
		assertEquals(5, filtered(schema, shard, "name:(a OR b)"));
		assertEquals(1, filtered(schema, shard, "-name:(a OR b)"));
		// [2 TO 4] includes both ends (ages 2, 3, 4), while {4 TO *} leaves out 4 and keeps 5 and
		// 6.
		assertEquals(3, filtered(schema, shard, "age:[2 TO 4]"));
		assertEquals(2, filtered(schema, shard, "age:{4 TO *}"));
		// The name range a to b and the prefix b* select by the string value.
		assertEquals(5, filtered(schema, shard, "name:[a TO b]"));
		assertEquals(2, filtered(schema, shard, "name:b*"));
		// Several fq values intersect: name a with age 3 is one row.
		assertEquals(1, filtered(schema, shard, "name:a", "age:[3 TO 3]"));
	}

	@Test
	public void uniqCounterTellsTuplesThatJoinAlike() {
		GroupbyUniqCounter c = new GroupbyUniqCounter();
		// "ab","c" and "a","bc" join to the same text, yet count as two tuples, so the values are
		// kept apart.
		c.addValues(new Object[] { "ab", "c" });
		c.addValues(new Object[] { "a", "bc" });
		assertEquals(2L, (long) c.getCount());
	}

	@Test
	public void filterOnUnknownColumnFails() throws Exception {
		IndexSchema schema = StorageTestSupport.schema();
		String shard = shard(schema, ROWS);
		try {
			// fail() is reached only when no SolrException is thrown.
			filtered(schema, shard, "nosuch:1");
			fail();
		} catch (org.apache.solr.common.SolrException e) {
			assertEquals(true, e.getMessage().contains("nosuch"));
		}
	}

	@Test
	public void twoShardsMergeLikeOne() throws Exception {
		IndexSchema schema = StorageTestSupport.schema();
		String one = shard(schema, ROWS);
		// ROWS split over two shards of three rows; their merged result must print the same as one
		// shard with all six.
		String s1 = shard(schema, new String[][] { ROWS[0], ROWS[1], ROWS[2] });
		String s2 = shard(schema, new String[][] { ROWS[3], ROWS[4], ROWS[5] });
		ModifiableSolrParams p = groupBy("name");
		p.set("facet.cross.sort.fl", "name");
		List<HashMap<String, Object>> both = new ArrayList<HashMap<String, Object>>();
		both.add(run(s1, schema, p));
		both.add(run(s2, schema, p));
		HashMap<String, Object> merged = GroupByTopN.mergeResults(both, p, schema);
		assertEquals(rows(run(one, schema, p)).toString(), rows(merged).toString());

		// stage 2: only the groups of stage 1 are collected again, and overlaid
		ModifiableSolrParams p2 = groupBy("name");
		p2.set("facet.cross.sort.fl", "name");
		// Stage 2 collects only the group keys built from the stage 1 merge; on the same data the
		// overlay must match that merge.
		p2.set("facet.cross.fl.pre", GroupByTopN.buildGroupKeys(merged));
		List<HashMap<String, Object>> stage2 = new ArrayList<HashMap<String, Object>>();
		stage2.add(run(s1, schema, p2));
		stage2.add(run(s2, schema, p2));
		HashMap<String, Object> overlay = GroupByTopN.mergeOverlayResult(merged, GroupByTopN.mergeResults(stage2, p2, schema), p, schema);
		assertEquals(rows(merged).toString(), rows(overlay).toString());
	}

	static final String TEXT_TABLE = "gb_parts";
	/**
	 * Guarded by the synchronized textTable, so the table is written only once per JVM.
	 */
	static boolean textTableWritten = false;

	/**
	 * A table with a schema file and a proximity text column (note_ptyn, filled as the proximity
	 * search expects it): four rows in partition p1, one in p2, both on shard 0 of worker 0.
	 */
	static synchronized void textTable() throws Exception {
		if (textTableWritten) {
			return;
		}
		StorageTestSupport.base();
		StringBuffer exp = new StringBuffer();
		// validate writes the schema text into exp, which is saved at the table's schema path so
		// IndexSchema.INSTANCE can load it.
		CreateSqlValidator.validate("create table " + TEXT_TABLE + "(name y_string_id, age y_long_id, note_ptyn y_cjk_isp)", exp);
		File f = new File(CachePathResolver.schemaPath(TEXT_TABLE));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), exp.toString().getBytes(StandardCharsets.UTF_8));
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(TEXT_TABLE, "p1"));
		// The shards below go to shard 0, so worker id 0 is registered first if it is missing.
		if (!WorkerRegistry.getWorkerIds().contains(0)) {
			WorkerRegistry.addWorkerId(0);
		}
		String[][][] parts = { { { "a", "1", "hello world" }, { "b", "2", "world peace" }, { "a", "3", "hello there" }, { "c", "4", "say hello world" } },
				{ { "x", "9", "nothing" } } };
		for (int i = 0; i < parts.length; i++) {
			SchemaWriterSession s = SolrCoreCache.INSTANCE().getRealTime(PartitionPath.shardPath(TEXT_TABLE, "p" + (i + 1), 0), schema, OPENTYPE.forwrite);
			for (String[] r : parts[i]) {
				YdbInputDocument d = new YdbInputDocument(3);
				d.addField("name", r[0]);
				d.addField("age", Long.parseLong(r[1]));
				// The note text goes through proximity_forbuild before it is written to note_ptyn.
				d.addField("note_ptyn", StringUtils.proximity_forbuild(r[2]));
				s.write(d);
			}
			s.sync();
		}
		textTableWritten = true;
	}

	/** Stage 1 over the partitions and filters of a parsed where clause. */
	static long whereTotal(String where) throws Exception {
		textTable();
		SqlParser parser = new SqlParser(false);
		// The grouped query is parsed and turned into Solr params; total then adds up the group
		// counts of stage 1.
		parser.parseSql("select name,count(*) from " + TEXT_TABLE + " where " + where + " group by name limit 0,10", 0L);
		return total(GroupbyTopNShardQuery.groupbyTopNStage1(parser.toSolrParams()));
	}

	@Test
	public void ydbpartionSelectsThePartitionsRead() throws Exception {
		// Partition p1 holds four rows and p2 one, so both together give five.
		assertEquals(4, whereTotal("ydbpartion='p1'"));
		assertEquals(1, whereTotal("ydbpartion='p2'"));
		assertEquals(5, whereTotal("ydbpartion in ('p1','p2')"));
	}

	@Test
	public void likeProximityAndContainsFilters() throws Exception {
		// Names in p1 are a, b, a, c: two match a% and two do not.
		assertEquals(2, whereTotal("ydbpartion='p1' and name like 'a%'"));
		assertEquals(2, whereTotal("ydbpartion='p1' and name not like 'a%'"));
		// proximity@slop@words on column c searches c_ptyn; 99999 means adjacent, in order
		assertEquals(2, whereTotal("ydbpartion='p1' and note like 'proximity@99999@hello world'"));
		// "hello world" appears adjacent and in that order in two notes; the reversed words appear
		// in none.
		assertEquals(0, whereTotal("ydbpartion='p1' and note like 'proximity@99999@world hello'"));
		// contains@suffix@words searches c_suffix
		assertEquals(3, whereTotal("ydbpartion='p1' and note like 'contains@ptyn@hello'"));
		assertEquals(1, whereTotal("ydbpartion='p1' and note like 'contains@ptyn@peace'"));
	}
}
