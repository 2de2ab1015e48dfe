/*
 * Indexes six one-word documents into an in-memory Lucene index and checks that DocSetPostings
 * yields only those postings of term "x" whose documents also lie in a given doc set. Both a
 * SortedIntDocSet and a BitDocSet are tried over the same postings, and drain turns each cursor
 * into a list of doc ids.
 */
package cn.net.valmedor;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.SortedIntDocSet;
import org.junit.Test;

/** DocSetPostings (over ConjunctionPostings): a term's postings limited to a doc set. */
public class DocSetPostingsTest {

	/**
	 * Reads the cursor until NO_MORE_DOCS, keeping ids in the order nextDoc returns them.
	 */
	static List<Integer> drain(PostingsCursor c) {
		List<Integer> out = new ArrayList<Integer>();
		for (int d = c.nextDoc(); d != DocIdSetIterator.NO_MORE_DOCS; d = c.nextDoc()) {
			out.add(d);
		}
		return out;
	}

	@Test
	public void postingsWithinBitAndSortedIntDocSets() throws IOException {
		try (RAMDirectory dir = new RAMDirectory()) {
			try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(new WhitespaceAnalyzer()))) {
				for (String v : new String[] { "x", "y", "x", "x", "y", "x" }) { // x in docs 0 2 3 5
					Document doc = new Document();
					doc.add(new TextField("f", v, Field.Store.NO));
					w.addDocument(doc);
				}
			}
			try (DirectoryReader r = DirectoryReader.open(dir)) {
				// The test reads leaf 0 as holding all six documents, so its doc ids follow the
				// order they were added.
				LeafReader leaf = r.leaves().get(0).reader();
				TermsEnum te = leaf.terms("f").iterator();
				te.seekExact(new BytesRef("x"));
				// Postings of x are {0, 2, 3, 5}; the intersection with {1, 2, 4, 5} leaves 2 and
				// 5.
				assertEquals(Arrays.asList(2, 5), drain(new DocSetPostings(te.postings(null, PostingsEnum.NONE), new SortedIntDocSet(new int[] { 1, 2, 4, 5 }), 0, false)));
				// The bit set is sized to the leaf's maxDoc, which is 6 here.
				FixedBitSet bits = new FixedBitSet(leaf.maxDoc());
				bits.set(0);
				bits.set(1);
				bits.set(3);
				// Seeking again gives a fresh postings enum, because the first one was read to its
				// end.
				te.seekExact(new BytesRef("x"));
				// Bits {0, 1, 3} meet x's postings {0, 2, 3, 5} in 0 and 3.
				assertEquals(Arrays.asList(0, 3), drain(new DocSetPostings(te.postings(null, PostingsEnum.NONE), new BitDocSet(bits), 0, false)));
			}
		}
	}
}
