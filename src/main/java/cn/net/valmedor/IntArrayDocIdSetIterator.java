/*
 * Iterates doc ids from the first size entries of a sorted int array, supporting sequential and
 * binary-search advance.
 */
package cn.net.valmedor;

import java.util.Arrays;

import org.apache.lucene.search.DocIdSetIterator;

public class IntArrayDocIdSetIterator extends DocIdSetIterator {
	private final int[] docs;
	private final int size;
	private int cursor = -1;
	private int currentDoc = -1;

	public IntArrayDocIdSetIterator(int[] docs, int size) {
		this.docs = docs;
		this.size = size;
	}

	@Override
	public int docID() {
		return currentDoc;
	}

	@Override
	public int nextDoc() {
		cursor++;
		if (cursor >= size) {
			return currentDoc = NO_MORE_DOCS;
		}
		return currentDoc = docs[cursor];
	}

	@Override
	public int advance(int target) {
		// binary search
		cursor = Arrays.binarySearch(docs, cursor + 1, size, target);
		// On a miss, binarySearch returns -(insertion point)-1, so -1 - cursor gives the first
		// entry above target; for example, -4 becomes 3. Starting the search at cursor+1 keeps
		// advance moving forward.
		if (cursor < 0) {
			cursor = -1 - cursor;
		}
		if (cursor >= size) {
			return currentDoc = NO_MORE_DOCS;
		}
		return currentDoc = docs[cursor];
	}

	@Override
	public long cost() {
		return size;
	}

}
