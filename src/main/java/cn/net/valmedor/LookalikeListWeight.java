package cn.net.valmedor;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RandomAccessWeight;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

class LookalikeListWeight extends RandomAccessWeight {
  final LookalikeQueryList query;

  
  LookalikeListWeight(LookalikeQueryList query,Query parent){
    super(parent);
    this.query=query;
  }



	/**
	 * Each sub-query gets a fresh searcher over this leaf alone, with scores off, so its scorer is
	 * asked with the leaf's own context (doc ids are the same).
	 */
	@Override
	protected Bits getMatchingDocs(LeafReaderContext context) throws IOException {
		final LeafReader reader = context.reader();
		// A sub-query that yields no scorer in this segment leaves a null slot, which the iterator
		// retires.
		Scorer[] subscorers = new Scorer[query.subQueries.length];

		for (int i = 0; i < query.subQueries.length; i++) {
			Weight w = new IndexSearcher(reader).createNormalizedWeight(query.subQueries[i], false);
			if (w != null) {
				Scorer subscorer = w.scorer(reader.getContext());
				if (subscorer != null) {
					subscorers[i] =  subscorer;
				}
			}
		}

		final FixedBitSet matchs = new FixedBitSet(reader.maxDoc());

		// minCount is also the k used when skipping. It must lie between 1 and the number of
		// sub-queries.
		LookalikeListIterator docIterator = new LookalikeListIterator(subscorers,query.minCount,query.minScore, query.weights);
		int matchBatchCount=0;
		boolean matchcontinue=false;

		// after more than 8 rounds without a match, skip ahead to the k-th smallest doc
		for ( boolean docNext = docIterator.advance(matchcontinue) ; docNext ; docNext=docIterator.advance(matchcontinue)) {
			boolean matched = docIterator.forEachMatch(new LookalikeListMatchCollector(this ,  matchs));
			matchBatchCount++;
			  if(matched){
			      matchBatchCount=0;
			  }
			  // LookalikeListMatchCollector always returns false. After nine rounds, every later
			  // advance skips to the k-th doc.
			  matchcontinue=matchBatchCount>8;
		}

		return matchs;
	}

	@Override
	public String toString() {
		return "weight(" + query + ")";
	}
}
