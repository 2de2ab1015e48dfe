/*
 * Sets doc in the shared bit set when at least minCount lists are positioned on it; freqs are
 * ignored and the result is always false.
 */
package cn.net.valmedor;

import org.apache.lucene.util.FixedBitSet;

class LookalikeMatchCollector implements LookalikeMatchHandler  {
  final int minCount;
  final FixedBitSet matches;
  final LookalikeWeight weight;
  LookalikeMatchCollector(LookalikeWeight weight,int minCount,FixedBitSet matches){
    this.weight=weight;
    this.minCount=minCount;
    this.matches=matches;
  }

  @Override
	public boolean accept(int[] currentDocs,  int doc , int[] freqs) {
	 int count=0;
	 for(int d:currentDocs){
		 if(d==doc){
			 count++;

		 }
	 }
	 if (count>= minCount) {
		  matches.set(doc);
	}
	 return false;	
	}
}
