package cn.net.valmedor;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;

/**
 * Defaults and the term walk of the single-field group-by path.
 */
public final class QuickStatDefaults {
	/** Document sets smaller than this are grouped by hashing each document. */
	public static int defaultBitsCount = 10240;
	/** A set of unseen documents is sparse when size * sparseFactor < maxDoc. */
	public static int sparseFactor = 64;

	/**
	 * Hands every term of a single-valued string field to the visitor as one group, when the field
	 * has at most maxTerms terms. maxTerms <= 0 (the default), numeric or unknown fields, and
	 * fields with more terms return false before visiting anything, so the caller hashes instead.
	 */
	public static boolean collectSingleField(IndexSchema schema, String field, LeafReader reader, Object indexContext,
			PostingsVisitor visitor, DocSet docs, int maxTerms) {
		if (maxTerms <= 0 || DocValues2.isNumericField(schema, field)) {
			return false;
		}
		FieldType type = schema.getFieldTypeNoEx(field);
		if (type == null || type.isMultiValued()) {
			return false;
		}
		try {
		Terms terms = reader.terms(field);
		if (terms == null || terms.size() < 0 || terms.size() > maxTerms) {
			return false;
		}
		TermsEnum te = terms.iterator();
		PostingsEnum postings = null;
		BytesRef term;
		while ((term = te.next()) != null) {
			postings = te.postings(postings, PostingsEnum.NONE);
			String key = type.indexedToReadable(term, DocValues2.getThreadLocalBuilder()).toString();
			visitor.each(key, postings, 0, 0);
		}
		return true;
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
