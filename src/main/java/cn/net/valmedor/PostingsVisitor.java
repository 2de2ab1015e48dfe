/*
 * Visits one field's postings, given a doc base and op, and returns a long array.
 */
package cn.net.valmedor;

import org.apache.lucene.index.PostingsEnum;

public interface PostingsVisitor {
	public long[] each(String field, PostingsEnum termsvector, int docBase,
			int op);
}
