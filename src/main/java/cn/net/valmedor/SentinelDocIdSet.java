package cn.net.valmedor;

import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.RamUsageEstimator;

/**
 * Doc ID set over a sorted int array that ends in a NO_MORE_DOCS sentinel. The sentinel lets
 * iteration run without bounds checks.
 */
public class SentinelDocIdSet extends DocIdSet {

	  private static final long BASE_RAM_BYTES = RamUsageEstimator.shallowSizeOfInstance(SentinelDocIdSet.class);

	  private final int[] docIds;
	  private final int size;

	  /**
	   * Create a new {@link SentinelDocIdSet} over the first {@code size}
	   * sorted doc IDs of {@code docIds}; {@code docIds[size]} must hold
	   * {@link DocIdSetIterator#NO_MORE_DOCS} as a sentinel.
	   */
	  SentinelDocIdSet(int[] docIds, int size) {
		// docIds.length must be greater than size. Otherwise this read throws
		// ArrayIndexOutOfBoundsException instead of IllegalArgumentException.
		if (docIds[size] != DocIdSetIterator.NO_MORE_DOCS) {
		  throw new IllegalArgumentException();
		}
	    this.docIds = docIds;
	    this.size = size;
	  }

	  @Override
	  public long ramBytesUsed() {
	    // Counts the whole array, including any slots past the sentinel.
	    return BASE_RAM_BYTES + RamUsageEstimator.sizeOf(docIds);
	  }

	  @Override
	  public DocIdSetIterator iterator() {
	    return new SentinelDocIdSetIterator(docIds, size);
	  }

	}
