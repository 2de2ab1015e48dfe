/*
 * Exposes a Solr DocSet as Lucene Bits for one leaf: the length is the reader's maxDoc, and a bit
 * is set when the DocSet holds that doc id.
 */
package cn.net.valmedor;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.util.Bits;
import org.apache.solr.search.DocSet;

final class DocSetBits implements Bits {
	final LeafReader reader;
	final DocSet docSet;

	DocSetBits(LeafReader reader, DocSet docSet) {
		this.reader = reader;
		this.docSet = docSet;
	}

	@Override
	public int length() {
		return this.reader.maxDoc();
	}

	@Override
	public boolean get(int index) {
		return this.docSet.exists(index);
	}
}
