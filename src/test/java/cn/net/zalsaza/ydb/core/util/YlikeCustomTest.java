/*
 * Indexes four documents through the schema's index analyzer, so t is tokenized as the ydblike
 * type does while id stays a single untokenized term; d3 gets no t at all. Each assertion builds a
 * query with YlikeCustom and compares the matching ids, sorted by set(), with the expected ones.
 */
package cn.net.zalsaza.ydb.core.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;
import org.apache.solr.schema.IndexSchema;
import org.junit.Test;

/**
 * YlikeCustom on a ydblike column (YlikeFactory, 4-character grams): each '*'-split piece becomes a
 * span query, pieces in order. Checked against the same logic with the field analyzer passed in
 * directly; to run once IndexSchema compiles.
 */
public class YlikeCustomTest {
	@Test
	public void likePiecesBecomeOrderedSpanQueries() throws Exception {
		IndexSchema schema = IndexSchema.INSTANCEYA100NonCache("id string, t ydblike");
		String[] vals = { "abcdefgh", "abcxyz", "xyzabc", null };
		try (RAMDirectory dir = new RAMDirectory()) {
			try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(schema.getIndexAnalyzer()))) {
				for (int i = 0; i < vals.length; i++) {
					Document d = new Document();
					d.add(new StringField("id", "d" + i, Field.Store.YES));
					if (vals[i] != null) {
						// The field comes from the schema's t definition with boost 1.0.
						d.add(schema.getField("t").createField(vals[i], 1.0f));
					}
					w.addDocument(d);
				}
			}
			try (DirectoryReader r = DirectoryReader.open(dir)) {
				IndexSearcher s = new IndexSearcher(r);
				// abcdefgh holds abc and then fgh; abcxyz lacks fgh, so only d0 matches.
				assertEquals(set("d0"), ids(s, YlikeCustom.ylikequery(false, "abc*fgh", schema, "t", "")));
				// Only xyzabc has xyz before abc; abcxyz has the pieces in the other order and is
				// left out, unlike in the unordered query below.
				assertEquals(set("d2"), ids(s, YlikeCustom.ylikequery(false, "xyz*abc", schema, "t", "")));
				// A pattern with no star is one piece; bcdef occurs only inside abcdefgh.
				assertEquals(set("d0"), ids(s, YlikeCustom.ylikequery(false, "bcdef", schema, "t", "")));
				// Only d0 contains gh, and the trailing ^ is expected to leave d0 as the only
				// match.
				assertEquals(set("d0"), ids(s, YlikeCustom.ylikequery(false, "gh^", schema, "t", "")));
				// With the first argument true the expected match is d3 alone, the one document
				// without a t value, although abc occurs in d0 to d2.
				assertEquals(set("d3"), ids(s, YlikeCustom.ylikequery(true, "abc", schema, "t", "")));
				// Without order both pieces only have to occur, so d1 and d2 match and d0, which
				// has no xyz, does not.
				assertEquals(set("d1", "d2"), ids(s, YlikeCustom.ylikequeryNoOrder("xyz*abc", schema, "t", "")));
			}
		}
	}

	static Set<String> set(String... s) {
		return new TreeSet<String>(Arrays.asList(s));
	}

	static Set<String> ids(IndexSearcher s, Query q) throws Exception {
		Set<String> out = new TreeSet<String>();
		for (ScoreDoc sd : s.search(q, 10).scoreDocs) {
			out.add(s.doc(sd.doc).get("id"));
		}
		return out;
	}
}
