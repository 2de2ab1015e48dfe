package org.apache.lucene.search;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.index.IndexReader;

/**
 * The project's own holder (not part of Lucene) of the rewrite used for wildcard, prefix and range
 * filters; ParamsUitls sets it per request from isUseYdbMultiTermQuery, and the filter parser
 * reads it.
 */
public class YdbMultiTermQueryConstantScoreWrapper {
	/**
	 * Rewrites to a constant-score query over the union of the matching terms, for any number of
	 * terms (no clause limit).
	 */
	public static final MultiTermQuery.RewriteMethod CONSTANT_SCORE_REWRITE_YDB = new MultiTermQuery.RewriteMethod() {
		@Override
		public Query rewrite(IndexReader reader, MultiTermQuery query) throws IOException {
			return MultiTermQuery.CONSTANT_SCORE_REWRITE.rewrite(reader, query);
		}
	};

	public static final AtomicReference<MultiTermQuery.RewriteMethod> YDBREWRITE_METHOD = new AtomicReference<MultiTermQuery.RewriteMethod>(
			MultiTermQuery.CONSTANT_SCORE_REWRITE);
}
