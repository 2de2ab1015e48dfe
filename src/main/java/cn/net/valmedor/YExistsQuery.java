/*
 * Carries the rows, match mode, condition, column choice and schema that YExistsWeight uses to
 * mark, per leaf, documents matching any row; formatCondition turns one row into query text by
 * filling a format template.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YExistsQuery extends Query  {


  public static Logger log=LoggerFactory.getLogger("zalsaza.YExistsQuery");

 
  ArrayList<Object[]> rows;
  String cmdType;
  String condition;
  String chooseIndex;
  IndexSchema schema;
 
  public static void selfTest(String[] args){
	// Prints 1, as "b" sorts after "a".
	System.out.println("b".compareTo("a"));
  }
  

  
  
public YExistsQuery(String cmdType, String condition,String chooseIndex,ArrayList<Object[]> rows,IndexSchema schema) {
    this.cmdType=cmdType;
    this.condition=condition;
    this.chooseIndex=chooseIndex;
    this.rows=rows;
    this.schema=schema;
}

  
 

@Override
public Weight createWeight(IndexSearcher searcher, boolean needsScores) {
    return new YExistsWeight( this, this);
}

/**
 * Fills objValss in order from the chosen row columns, escaped by SqlParser.escapeIfNeeded, and
 * formats qr with them; returns null as soon as one value is null or blank after trimming.
 * objValss is reused by the caller and must hold breaks.length slots. Template "a:%s", breaks [1]
 * and row [x, y] give "a:y" if escaping leaves y unchanged.
 */
public static String formatCondition(Object[] row,int[] breaks, Object[] objValss,String qr){
    for(int z=0;z<breaks.length;z++){
        Object rowf=SqlParser.escapeIfNeeded(row[breaks[z]]);
        if(rowf==null ||  String.valueOf(rowf).trim().isEmpty() ){
           return null;
        }else{
        	objValss[z]=rowf;
        }
       }
   String qrr=String.format(qr,objValss);
   return qrr;
}

public String toString(String field) {
    return "YExistsQuery "+field+"[b=" + Utils.cutForLog(rows) + ", strcmdType=" + cmdType + ", strcondition=" + condition
			+ ", strchooseIndex=" + chooseIndex + "]";
     
  }





/**
 * schema isn't hashed or compared, so queries differing only in schema are equal. Rows are
 * Object[] elements, whose equals and hashCode go by identity, so equal values in different arrays
 * differ.
 */
@Override
public int hashCode() {
	final int prime = 31;
	int result = super.hashCode();
	result = prime * result + ((rows == null) ? 0 : rows.hashCode());
	result = prime * result + ((chooseIndex == null) ? 0 : chooseIndex.hashCode());
	result = prime * result + ((cmdType == null) ? 0 : cmdType.hashCode());
	result = prime * result + ((condition == null) ? 0 : condition.hashCode());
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
	YExistsQuery other = (YExistsQuery) obj;
	if (rows == null) {
		if (other.rows != null)
			return false;
	} else if (!rows.equals(other.rows))
		return false;
	if (chooseIndex == null) {
		if (other.chooseIndex != null)
			return false;
	} else if (!chooseIndex.equals(other.chooseIndex))
		return false;
	if (cmdType == null) {
		if (other.cmdType != null)
			return false;
	} else if (!cmdType.equals(other.cmdType))
		return false;
	if (condition == null) {
		if (other.condition != null)
			return false;
	} else if (!condition.equals(other.condition))
		return false;
	return true;
}






}
