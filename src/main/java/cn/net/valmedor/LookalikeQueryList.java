/*
 * Query matching documents hit by at least minCount of its sub-queries, where the weights of the
 * sub-queries that hit must also sum to at least minScore. LookalikeListWeight runs each sub-query
 * per leaf and feeds the scorers through LookalikeListIterator to LookalikeListMatchCollector.
 */
package cn.net.valmedor;

import java.util.Arrays;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookalikeQueryList extends Query  {


  public static Logger log=LoggerFactory.getLogger("zalsaza.LookalikeQueryList");

 
  Query[] subQueries;
  int minScore;
  int minCount;
  /**
   * Paired with subQueries by index.
   */
  int[] weights;
  

@Override
public String toString(String field) {
	return "LookalikeQueryList [querylist=" + Arrays.toString(this.subQueries) + ", minscore=" + minScore
			+ ", mincount=" + minCount + ", weigth=" + Arrays.toString(this.weights) + "]";
}

@Override
public int hashCode() {
	final int prime = 31;
	int result = super.hashCode();
	result = prime * result + minCount;
	result = prime * result + minScore;
	// Arrays.hashCode uses each sub-query's own hashCode, so sub-queries that are equal hash
	// equally.
	result = prime * result + Arrays.hashCode(subQueries);
	result = prime * result + Arrays.hashCode(weights);
	return result;
}



@Override
public boolean equals(Object obj) {
	if (this == obj)
		return true;
	if (!super.equals(obj))
		return false;
	if (getClass() != obj.getClass())
		return false;
	LookalikeQueryList other = (LookalikeQueryList) obj;
	if (minCount != other.minCount)
		return false;
	if (minScore != other.minScore)
		return false;
	if (!Arrays.equals(subQueries, other.subQueries))
		return false;
	if (!Arrays.equals(weights, other.weights))
		return false;
	return true;
}

  
  
  
  /**
   * mincount comes before minscore. mincount must be between 1 and the number of queries, as the
   * iterator indexes its sorted positions with it when skipping.
   */
  public LookalikeQueryList(Query[] querys, int mincount,int minscore, int[] weight) {
    this.subQueries=querys;
    this.minScore=minscore;
    this.weights=weight;
    this.minCount=mincount;
  }



@Override
public Weight createWeight(IndexSearcher searcher, boolean needsScores) {
	 return new LookalikeListWeight(this, this);
}

 

}
