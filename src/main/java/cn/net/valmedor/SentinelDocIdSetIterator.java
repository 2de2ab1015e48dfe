/*
 * Iterates the first size sorted doc ids of an array whose entry at size is NO_MORE_DOCS, so
 * stepping past the last id returns that sentinel without a bounds check.
 */
package cn.net.valmedor;

import java.util.Arrays;

import org.apache.lucene.search.DocIdSetIterator;

	class SentinelDocIdSetIterator extends DocIdSetIterator {

	  private final int[] docIds;
	  private final int size;
	  private int cursor;
	  private int currentDoc;

	  SentinelDocIdSetIterator(int[] docIds, int size) {
	    this.docIds = docIds;
	    this.size = size;
	    cursor = -1;
	    currentDoc = -1;
	  }

	  @Override
	  public int docID() {
	    return currentDoc;
	  }

	  @Override
	  public int nextDoc() {
	    return currentDoc = docIds[++cursor];
	  }

	  @Override
	  public int advance(int target) {
	    // Example: ids {3,7,9}, cursor -1, advance(5): the search misses with -2, cursor becomes 1
	    // and 7 is returned; a target above 9 lands on size and yields the sentinel.
	    cursor = Arrays.binarySearch(docIds, cursor + 1, size, target);
	    if (cursor < 0) {
	      cursor = -1 - cursor;
	    }
	    return currentDoc = docIds[cursor];
	  }

	  @Override
	  public long cost() {
	    return size;
	  }

	}
