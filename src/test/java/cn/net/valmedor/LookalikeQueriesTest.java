package cn.net.valmedor;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LookalikeQuery and LookalikeQueryList on a small in-memory index of two segments, through an
 * IndexSearcher.
 */
public class LookalikeQueriesTest {
	static Directory dir;
	static DirectoryReader reader;
	static IndexSearcher searcher;

	// id -> words of field f; "d3" has no field f
	static final String[][] DOCS = { { "d0", "a b c" }, { "d1", "a" }, { "d2", "c d" }, { "d3", null }, { "d4", "b d e" } };

	@BeforeClass
	public static void index() throws IOException {
		dir = new RAMDirectory();
		try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(new WhitespaceAnalyzer()))) {
			for (int i = 0; i < DOCS.length; i++) {
				Document doc = new Document();
				doc.add(new StringField("id", DOCS[i][0], Field.Store.YES));
				if (DOCS[i][1] != null) {
					doc.add(new TextField("f", DOCS[i][1], Field.Store.NO));
				}
				w.addDocument(doc);
				if (i == 1) {
					w.commit(); // d0, d1 in the first segment, the rest in a second one
				}
			}
		}
		reader = DirectoryReader.open(dir);
		searcher = new IndexSearcher(reader);
	}

	@AfterClass
	public static void close() throws IOException {
		reader.close();
		dir.close();
	}

	static Set<String> ids(Query q) throws IOException {
		Set<String> out = new TreeSet<String>();
		for (ScoreDoc sd : searcher.search(q, 100).scoreDocs) {
			out.add(searcher.doc(sd.doc).get("id"));
		}
		return out;
	}

	static Term[] terms(String... words) {
		Term[] t = new Term[words.length];
		for (int i = 0; i < words.length; i++) {
			t[i] = new Term("f", words[i]);
		}
		return t;
	}

	static Set<String> set(String... s) {
		return new TreeSet<String>(java.util.Arrays.asList(s));
	}

	@Test
	public void lookalikeQueryMatchesAPercentOfTheTerms() throws IOException {
		assertEquals(2, reader.leaves().size());
		// 4 terms at 50%: at least 2 of a, b, c, d
		assertEquals(set("d0", "d2", "d4"), ids(new LookalikeQuery(terms("a", "b", "c", "d"), 50)));
		// a term missing from the index still counts in the term number: 75% of 4 is 3
		assertEquals(set("d0"), ids(new LookalikeQuery(terms("a", "b", "c", "zz"), 75)));
		// never fewer than 2 terms: 3 terms at 10% still need 2
		assertEquals(set("d0"), ids(new LookalikeQuery(terms("a", "b", "zz"), 10)));
		// one term: the required count is capped at the term count
		assertEquals(set("d0", "d1"), ids(new LookalikeQuery(terms("a"), 50)));
	}

	@Test
	public void lookalikeQueryListNeedsCountAndWeight() throws IOException {
		Query[] sub = { new TermQuery(new Term("f", "a")), new TermQuery(new Term("f", "b")), new TermQuery(new Term("f", "c")),
				new TermQuery(new Term("f", "d")) };
		int[] weights = { 1, 1, 4, 4 };
		// d0: a b c = 3 hits, weight 6; d2: c d = 2, 8; d4: b d = 2, 5; d1: a = 1, 1
		assertEquals(set("d0", "d2", "d4"), ids(new LookalikeQueryList(sub, 2, 0, weights)));
		assertEquals(set("d0", "d2"), ids(new LookalikeQueryList(sub, 2, 6, weights)));
		assertEquals(set("d0"), ids(new LookalikeQueryList(sub, 3, 0, weights)));
	}
}
