package cn.net.valmedor;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RandomAccessWeight;
import org.apache.lucene.util.Bits;

class MatchNullDocsWeight extends RandomAccessWeight {
    final YMatchNullDocsQuery query;

    MatchNullDocsWeight(YMatchNullDocsQuery query, Query q) {
        super(q);
        this.query = query;
    }


    /**
     * The lookup runs on the shared runner's pool and blocks until it finishes. The task stores the
     * field's document set, or an all-false set sized to maxDoc when the field has none; after a
     * failed lookup it stores nothing and the query fails.
     */
    @Override
    protected Bits getMatchingDocs(LeafReaderContext context) {
        AtomicReference result = new AtomicReference(null);
        DocValuesTaskRunner.getInstance().runSync(new DocsWithFieldTask(this, context, result));
        Bits liveDocs = (Bits) result.get();
        if (liveDocs == null) {
            throw new IllegalStateException("getDocsWithField failed for " + query.field);
        }

        YMatchNullDocsQuery.logger.info("getDocsWithField" + query.negated + "@" + liveDocs.length() + "@" + context.reader().maxDoc());

        // Not negated returns the documents that have a value.
        if (!query.negated) {
            return liveDocs;
        } else {
            // negated: match the documents that have no value for the field
            return new InvertedBits(this, liveDocs);
        }
    }


    public String toString() {
        return "weight(" + query + ")";
    }
};
