package cn.net.valmedor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.ConjunctionDISI;
import org.apache.lucene.search.DocIdSetIterator;

/**
 * Returns only docs found both in the postings and in the doc-set iterator.
 */
public class ConjunctionPostings implements PostingsCursor {
	final ConjunctionDISI conjunction;

	@SuppressWarnings("deprecation")
	public ConjunctionPostings(PostingsEnum postings, DocIdSetIterator docSet) {
		conjunction = ConjunctionDISI.intersect(Arrays.asList(
				docSet, postings));
	}

	/**
	 * Both cost figures are always 0.
	 */
	public long getCostLow() {
		return 0;
	}

	public long getCostHigh() {
		return 0;
	}

	public int nextDoc() {
		// Returns NO_MORE_DOCS once either side runs out. PostingsCursor declares no IOException,
		// so a read failure goes on unchecked.
		try {
			return conjunction.nextDoc();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
