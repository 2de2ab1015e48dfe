/*
 * Builds one in-memory index for the class: d0 to d2 carry s values a, b, c and the numeric doc
 * value n equal to their position, d3 carries only its id. ids runs a query and returns the
 * matching ids sorted, and rows turns values into two-column rows with 0 in column 0 and the value
 * in column 1. The tests compare those id sets with the expected matches.
 */
package cn.net.valmedor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.RAMDirectory;
import org.apache.solr.schema.IndexSchema;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** YExistsQuery and YMatchNullDocsQuery on a small index; d3 has neither s nor n. To run once the core compiles. */
public class YExistsNullDocsQueriesTest {
	static RAMDirectory dir;
	static DirectoryReader reader;
	static IndexSearcher searcher;
	static IndexSchema schema;

	@BeforeClass
	public static void index() throws Exception {
		// The schema declares id and s and is passed to YExistsQuery; n appears only as a doc
		// value, not in the schema.
		schema = IndexSchema.INSTANCEYA100NonCache("id string, s string");
		dir = new RAMDirectory();
		String[] s = { "a", "b", "c", null };
		// Closing the writer in try-with-resources commits the documents before
		// DirectoryReader.open reads them.
		try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(new KeywordAnalyzer()))) {
			for (int i = 0; i < s.length; i++) {
				Document d = new Document();
				d.add(new StringField("id", "d" + i, Field.Store.YES));
				if (s[i] != null) {
					d.add(new StringField("s", s[i], Field.Store.NO));
					// n is added only with s, so d3 has no value for n either; position 0 still
					// gives d0 a value of 0.
					d.add(new NumericDocValuesField("n", i));
				}
				w.addDocument(d);
			}
		}
		reader = DirectoryReader.open(dir);
		searcher = new IndexSearcher(reader);
	}

	@AfterClass
	public static void close() throws Exception {
		reader.close();
		dir.close();
	}

	static Set<String> ids(Query q) throws Exception {
		Set<String> out = new TreeSet<String>();
		// The limit of 10 exceeds the four documents, so every match is returned.
		for (ScoreDoc sd : searcher.search(q, 10).scoreDocs) {
			out.add(searcher.doc(sd.doc).get("id"));
		}
		return out;
	}

	static ArrayList<Object[]> rows(String... v) {
		ArrayList<Object[]> out = new ArrayList<Object[]>();
		for (String x : v) {
			out.add(new Object[] { 0, x });
		}
		return out;
	}

	@Test
	public void yExistsMatchesDocsAgreeingWithARow() throws Exception {
		// term mode: column 1 of each row looked up as a term of s
		assertEquals(new TreeSet<String>(Arrays.asList("d0", "d2")), ids(new YExistsQuery("term", "s", "1", rows("a", "c", "zz"), schema)));
		// query template mode: one query per row
		assertEquals(new TreeSet<String>(Arrays.asList("d1")), ids(new YExistsQuery("query", "s:{YBroadCastparam}", "1", rows("b"), schema)));
	}

	@Test
	public void yMatchNullDocs() throws Exception {
		// With true only d3, the document lacking n, is expected; with false the three documents
		// that have n.
		assertEquals(new TreeSet<String>(Arrays.asList("d3")), ids(new YMatchNullDocsQuery("n", true)));
		assertEquals(new TreeSet<String>(Arrays.asList("d0", "d1", "d2")), ids(new YMatchNullDocsQuery("n", false)));
	}
}
