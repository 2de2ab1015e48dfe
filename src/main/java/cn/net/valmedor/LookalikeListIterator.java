/*
 * Steps through several scorers in ascending doc order and offers each candidate doc to a handler,
 * which decides from the per-scorer positions and weights whether the doc matches. advance moves
 * the scorers at or before the current doc, or in skip mode jumps them to the minCount-th smallest
 * current position, and sets current to the smallest position left; forEachMatch must follow each
 * true advance. Scorer positions and current persist between calls.
 */
package cn.net.valmedor;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;

public class LookalikeListIterator   {

  private Scorer[] scorers;
  private int[] weights;
 
  public LookalikeListIterator(  Scorer[] scorers,int minCount,int minScore,int[] weights) {
	// The minMatches field stores the minScore argument.
	this.minMatches=minScore;
	this.minCount=minCount;
 
  this.scorers=scorers;
  // Positions start at 0 like current, so the first plain advance calls nextDoc on each scorer.
  docs=new int[scorers.length];
  this.weights=weights;
}

  public boolean forEachMatch(LookalikeListMatchHandler handler) {
      if(current!= Integer.MAX_VALUE){
          // The handler gets minCount then the stored minScore, the order
          // LookalikeListMatchCollector reads as minMatches and minScore.
          return handler.accept(docs, current, minCount ,minMatches, weights);
      }else{
          return false;
      }
  }


  private int[] docs;  // current doc of each scorer
  private int current=0;
  private boolean exhausted=false;
  private int minMatches;
  private int minCount;

  // the minCount-th smallest of the current docs
  public int kthDoc(){
    int[] docs2=new int[scorers.length];
    for( int i=0;i<scorers.length;i++){
      if(docs[i]!=DocIdSetIterator.NO_MORE_DOCS){
        docs2[i]=docs[i];         
      }else{
         docs2[i]=DocIdSetIterator.NO_MORE_DOCS;   
      }

    }
    Arrays.sort(docs2);
    // Requires 1 <= minCount <= scorers.length. A doc below this value can be on at most minCount
    // - 1 scorers, since scorers already past it can't return to it.
    int doc=docs2[minCount-1];
    if(doc== DocIdSetIterator.NO_MORE_DOCS){
      return DocIdSetIterator.NO_MORE_DOCS; 
    }else{
       return doc;
    }
    
    
  }

  public boolean advance(boolean skipToKthDoc) throws IOException {
      if(exhausted)return !exhausted;
      int target=0;
      if(skipToKthDoc){
         target=this.kthDoc();
         if(target== DocIdSetIterator.NO_MORE_DOCS){
           exhausted=true;
           return !exhausted;
         }
         else if(target == current){
           // A target equal to current would leave every scorer in place, so a plain step is taken
           // instead.
           skipToKthDoc=false;target=0;
         }
      }else{
          target=0;
      }
      // Otherwise, advance remaining lists to the next common target
      int first = current;
      int doc;
      exhausted=true;
      // Shadows the field; first already holds the previous value, and the field is written once
      // the loop ends.
      int current= DocIdSetIterator.NO_MORE_DOCS;

      for( int i=0;i<scorers.length;i++){
          if(docs[i]== DocIdSetIterator.NO_MORE_DOCS){
            continue;
          }
          boolean skip=skipToKthDoc?(docs[i]< target)  :  (docs[i]<= first) ;
          if(skip ){
            // A sub-query with no scorer in this leaf counts as an empty list.
            if(scorers[i]==null){
              docs[i]= DocIdSetIterator.NO_MORE_DOCS;
              
            }else{
		      // With docs [2,6,6], current 2 and minCount 2, skip mode targets 6: scorer 0 calls
		      // advance(6) and the others stay.
		      doc = target>0 ? scorers[i].advance(target)    :   scorers[i].nextDoc();
              
              if(doc!= DocIdSetIterator.NO_MORE_DOCS)
              {
            	 current=Math.min(current, doc);
            	 docs[i]=doc;
            	  
              exhausted=false;
              }
              else
              {
            	  docs[i]= DocIdSetIterator.NO_MORE_DOCS;
            	 
              }
            }
          }else{  
            current=Math.min(current, docs[i]);
            exhausted=false;   
          }
      }
      this.current=current;
      
      return !exhausted;  
      
          
  }

   


}
