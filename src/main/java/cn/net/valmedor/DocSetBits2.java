/*
 * Adapts a Solr DocSet to Lucene's Bits so it can be passed as the accepted-documents filter when
 * enumerating postings. length reports the segment's maxDoc, and get asks the DocSet whether it
 * contains the document.
 */
package cn.net.valmedor;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.util.Bits;
import org.apache.solr.search.DocSet;

class DocSetBits2 implements Bits {
    final LeafReader reader;
    final DocSet docSet;
    final BigGroupFilter owner;

    DocSetBits2(final BigGroupFilter owner, final LeafReader reader, final DocSet docSet) {
        this.owner = owner;
        this.reader = reader;
        this.docSet = docSet;
    }

    @Override
    public int length() {
        return this.reader.maxDoc();
    }

    @Override
    public boolean get(final int index) {
        return this.docSet.exists(index);
    }
}
