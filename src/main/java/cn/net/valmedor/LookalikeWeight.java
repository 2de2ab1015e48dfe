package cn.net.valmedor;

import java.io.IOException;

import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RandomAccessWeight;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

class LookalikeWeight extends RandomAccessWeight {
  final LookalikeQuery query;

  LookalikeWeight(LookalikeQuery query,Query parent) {
    super(parent);
    this.query = query;
   
  }


  /**
   * Terms missing from the segment leave a null enum, a null term text and a zero count in their
   * slot, so they never supply a document.
   */
  @Override
  protected Bits getMatchingDocs(LeafReaderContext context) throws IOException {
    final LeafReader reader = context.reader();
    final Bits liveDocs = reader.getLiveDocs();

    DocsEnum[] subscorers=new DocsEnum[query.terms.length];
    int[] itemcounts=new int[query.terms.length];
    String[] subquerys=new String[query.terms.length];
    for( int i=0;i<query.terms.length;i++){
      Terms t = reader.terms( query.terms[i].field());

      if (t == null) continue;
      TermsEnum te = t.iterator();
      if(te==null)continue;
      if (te.seekExact( query.terms[i].bytes())) {
        subquerys[i]=new String(te.term().utf8ToString());
        itemcounts[i]=te.docFreq();
        subscorers[i]=te.docs(liveDocs, null);        
      }

    }
    // The required match count is the percent of the term count, raised to at least 2 and then
    // capped at the term count. Ten terms at 35% gives 3. Three terms at 50% gives 1, which is raised to 2.
    int matchcount=Math.min(Math.max(subscorers.length*query.percent/100, 2), subscorers.length);
    // One bit for each document id in the segment. The enums were opened with liveDocs, so deleted
    // documents are never set.
    final FixedBitSet matchs = new FixedBitSet(reader.maxDoc());
  
    LookalikeDocIterator docIterator=new LookalikeDocIterator(subquerys,subscorers,itemcounts,matchcount);

    int matchBatchCount=0;
    boolean matchcontinue=false;
    // after more than 8 rounds without a match, skip ahead to the k-th smallest doc
    for ( boolean docNext = docIterator.advance(matchcontinue) ; docNext  ; docNext=docIterator.advance(matchcontinue) ) {
      // forEachMatch makes no callback once every list is exhausted.
      boolean matched=docIterator.forEachMatch(new LookalikeMatchCollector(this,matchcount,matchs) );
      matchBatchCount++;
      if(matched){
          matchBatchCount=0;
      }
      // LookalikeMatchCollector always returns false, so the counter never resets. From the tenth
      // advance on, every advance skips.
      matchcontinue=matchBatchCount>8;
      
   }



    return matchs;
  }

  @Override
  public String toString() {
    return "weight(" + query + ")";
  }

}
