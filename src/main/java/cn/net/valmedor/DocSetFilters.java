package cn.net.valmedor;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

/**
 * Last step before a segment's documents are grouped or exported: drops deleted documents, which
 * the no-query fast path of ParamsUitls can let through. A null set stays null.
 */
public class DocSetFilters {
	public static DocSet filter(IndexSearcherRef searcher, DocSet docs, LeafReader reader, IndexSchema schema, SolrParams params) {
		if (docs == null) {
			return null;
		}
		Bits live = reader.getLiveDocs();
		if (live == null) {
			return docs;
		}
		FixedBitSet bits = new FixedBitSet(reader.maxDoc());
		for (DocIterator it = docs.iterator(); it.hasNext();) {
			int doc = it.nextDoc();
			if (doc < bits.length() && live.get(doc)) {
				bits.set(doc);
			}
		}
		return new BitDocSet(bits);
	}
}
