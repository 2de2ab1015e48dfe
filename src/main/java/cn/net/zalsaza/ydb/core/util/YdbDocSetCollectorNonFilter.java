package cn.net.zalsaza.ydb.core.util;

import java.io.IOException;

import org.apache.solr.search.DocSetCollectorNonFilter;

/**
 * Collects matching documents like DocSetCollectorNonFilter, but stops the search with
 * OverException once more than limit documents were collected; getDocSet then returns those
 * collected so far.
 */
public class YdbDocSetCollectorNonFilter extends DocSetCollectorNonFilter {
	public static class OverException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public OverException(String msg) {
			super(msg);
		}
	}

	final int limit;
	int collected = 0;

	public YdbDocSetCollectorNonFilter(int limit, int smallSetSize, int maxDoc) {
		super(smallSetSize, maxDoc);
		this.limit = limit;
	}

	@Override
	public void collect(int doc) throws IOException {
		super.collect(doc);
		if (++collected > limit) {
			throw new OverException("over " + limit);
		}
	}
}
