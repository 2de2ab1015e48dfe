/*
 * Intersects a term's postings with a Solr DocSet, so the cursor yields only doc ids found in
 * both. The constructor picks an iterator that fits the DocSet's concrete kind. A BitDocSet gets a
 * BitSetIterator over its bits, and a SortedIntDocSet gets an IntArrayDocIdSetIterator over its
 * sorted ids. Either is paired with the postings in a ConjunctionPostings, and every cursor method
 * delegates to it.
 */
package cn.net.valmedor;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.BitSetIterator;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.SortedIntDocSet;

public final class DocSetPostings implements PostingsCursor {
	final PostingsCursor postings;

	@SuppressWarnings("deprecation")
	public DocSetPostings(PostingsEnum postings, DocSet docSet, int flags,
			boolean needFreq) {
		try {
			if (docSet instanceof BitDocSet) {
				BitDocSet bitSet = (BitDocSet) docSet;
				BitSetIterator docSetPostings = new BitSetIterator(
						bitSet.getBits(), 0);
				this.postings = new ConjunctionPostings(postings, docSetPostings);
			} else if (docSet instanceof SortedIntDocSet) {
				SortedIntDocSet intD = (SortedIntDocSet) docSet;
				IntArrayDocIdSetIterator docSetPostings = new IntArrayDocIdSetIterator(
						intD.getDocs(), intD.size());
				this.postings = new ConjunctionPostings(postings, docSetPostings);
			} else {
				// Any other DocSet kind fails here, and the catch rethrows the IOException
				// unchecked because the constructor declares none.
				throw new IOException("not supprot " + docSet.getClass().getName());
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public long getCostLow() {
		return postings.getCostLow();
	}

	public long getCostHigh() {
		return postings.getCostHigh();
	}

	public int nextDoc() {
		return postings.nextDoc();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
