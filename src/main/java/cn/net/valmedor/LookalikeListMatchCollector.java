/*
 * Records doc in the shared bit set when enough scorers sit on it and their weights reach the
 * score threshold; it always returns false.
 */
package cn.net.valmedor;

import org.apache.lucene.util.FixedBitSet;

class LookalikeListMatchCollector implements LookalikeListMatchHandler  {
  final FixedBitSet matches;
  final LookalikeListWeight weight;
  LookalikeListMatchCollector(LookalikeListWeight weight,FixedBitSet matches){
    this.weight=weight;
    this.matches=matches;
  }
  @Override
  public boolean accept(int[] currentDocs, int doc , int minMatches, int minScore, int[] weights){
	  
	 // Positions [4,4,9], weights [2,3,5] and doc 4 give count 2 and score 5.
	 int count=0;
	 int score=0;
	 for(int d=0;d<currentDocs.length;d++){
		 if(currentDocs[d]==doc){
			 count++;
			 score+=weights[d];
		 }
	 }
	 if (count>= minMatches && score>=minScore) {
		  matches.set(doc);
	}
	 return false;
  }
}
