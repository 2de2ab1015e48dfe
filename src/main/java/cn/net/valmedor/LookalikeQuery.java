/*
 * Query matching documents that contain at least a percentage of the given terms; LookalikeWeight
 * does the per-leaf matching and turns percent into a required count.
 */
package cn.net.valmedor;

import java.util.Arrays;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookalikeQuery extends Query  {


  public static Logger log=LoggerFactory.getLogger("zalsaza.LookalikeQuery");

 
  Term[] terms;
  int percent;
  
  public LookalikeQuery(Term[] terms,int percent) {
    this.terms=terms;
    this.percent=percent;
  }



  
  public String toString(String field) {
    return "LookalikeQuery [termlist=" + Arrays.toString(this.terms) + ", percent=" + percent + "]";
     
  }



/**
 * Combines super's hash with percent and the terms' contents, in step with equals, so equal term
 * arrays give equal keys.
 */
@Override
public int hashCode() {
	final int prime = 31;
	int result = super.hashCode();
	result = prime * result + percent;
	result = prime * result + Arrays.hashCode(terms);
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
	LookalikeQuery other = (LookalikeQuery) obj;
	if (percent != other.percent)
		return false;
	if (!Arrays.equals(terms, other.terms))
		return false;
	return true;
}




@Override
public Weight createWeight(IndexSearcher searcher, boolean needsScores) {
    // The searcher and needsScores are ignored; the weight is built from this query alone.
    return new LookalikeWeight( this, this);
}

}
