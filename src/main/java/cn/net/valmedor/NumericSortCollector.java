package cn.net.valmedor;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.document.FieldType.NumericType;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.lucene.util.NumericUtils;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;

/**
 * Keeps the first maxRows documents of a set in the numeric order of one trie field, walking the
 * field's full-precision terms (ascending or descending). With several sort fields (more) the
 * documents of the boundary value are all kept, so the next sort field can decide among them.
 * Gives up (null) when more than termLimit terms would be needed.
 */
public class NumericSortCollector {
	final boolean asc;
	final IndexSchema schema;
	final String field;
	final int termLimit;
	final int maxRows;
	final boolean more;

	public NumericSortCollector(boolean asc, IndexSchema schema, String field, int termLimit, int maxRows, boolean more) {
		this.asc = asc;
		this.schema = schema;
		this.field = field;
		this.termLimit = termLimit;
		this.maxRows = maxRows;
		this.more = more;
	}

	public BitDocSet collect(LeafReader reader, BitDocSet docs) {
		try {
			FixedBitSet out = new FixedBitSet(reader.maxDoc());
			if (maxRows <= 0) {
				return new BitDocSet(out);
			}
			FieldType type = schema.getFieldTypeNoEx(field);
			NumericType numericType = type == null ? null : type.getNumericType();
			Terms terms = reader.terms(field);
			if (numericType == null || terms == null) {
				return null;
			}
			boolean isInt = numericType == NumericType.INT || numericType == NumericType.FLOAT;
			ArrayList<BytesRef> fullPrecision = new ArrayList<BytesRef>();
			TermsEnum te = terms.iterator();
			for (BytesRef term; (term = te.next()) != null;) {
				int shift = isInt ? NumericUtils.getPrefixCodedIntShift(term) : NumericUtils.getPrefixCodedLongShift(term);
				if (shift != 0) {
					break;
				}
				fullPrecision.add(BytesRef.deepCopyOf(term));
				if (asc && fullPrecision.size() > termLimit) {
					break;
				}
			}
			FixedBitSet set = docs.getBits();
			int count = 0;
			int used = 0;
			PostingsEnum postings = null;
			for (int i = 0; i < fullPrecision.size(); i++) {
				BytesRef term = fullPrecision.get(asc ? i : fullPrecision.size() - 1 - i);
				if (++used > termLimit) {
					return null;
				}
				te.seekExact(term);
				postings = te.postings(postings, PostingsEnum.NONE);
				for (int doc; (doc = postings.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS;) {
					if (doc < set.length() && set.get(doc)) {
						out.set(doc);
						count++;
						if (!more && count >= maxRows) {
							return new BitDocSet(out);
						}
					}
				}
				if (count >= maxRows) {
					return new BitDocSet(out);
				}
			}
			return new BitDocSet(out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
