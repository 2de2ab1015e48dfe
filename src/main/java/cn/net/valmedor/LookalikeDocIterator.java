/*
 * Walks several ascending posting lists together to find docs present in at least minMatches of
 * them. Each advance moves only the lists at or before the current doc, or in skip mode those
 * below the minMatches-th smallest position, and sets current to the smallest position left;
 * forEachMatch then hands the positions and that doc to a handler. State carries between calls, so
 * each forEachMatch must follow a true advance.
 */
package cn.net.valmedor;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.search.DocIdSetIterator;

public class LookalikeDocIterator   {

  DocsEnum[] enums;
  int[] freqs;
  String[] terms;


 
public LookalikeDocIterator(  String[] terms,DocsEnum[] docsEnums,int[] freqs,int minMatches) {
  this.terms=terms;
  this.minMatches=minMatches;
  this.freqs=freqs;

  enums=docsEnums;
  // Entries start at 0, as does current, so the first plain advance calls nextDoc on every list.
  docs=new int[docsEnums.length];
}

  public boolean forEachMatch(LookalikeMatchHandler handler) {
      // NO_MORE_DOCS equals Integer.MAX_VALUE, so the handler isn't called once every list is
      // finished; the handler's result is returned as is.
      if(current!= Integer.MAX_VALUE){
          return handler.accept(docs, current, freqs);
      }else{
          return false;
      }

  }


  private int[] docs;  // current doc of each posting list
  private int current=0;
  private boolean exhausted=false;
  private int minMatches;

  // the minMatches-th smallest of the current docs
  public int kthDoc(){
    int[] docs2=new int[enums.length];
    for( int i=0;i<enums.length;i++){
      if(docs[i]!=DocIdSetIterator.NO_MORE_DOCS){
        docs2[i]=docs[i];         
      }else{
         docs2[i]=DocIdSetIterator.NO_MORE_DOCS;   
      }

    }
    Arrays.sort(docs2);
    // Needs 1 <= minMatches <= enums.length. Lists only move forward, so a doc below this value
    // can appear only in lists now at or before it, which are fewer than minMatches; docs [3,5,9]
    // with minMatches 2 give 5.
    int doc=docs2[minMatches-1];
    if(doc==DocIdSetIterator.NO_MORE_DOCS){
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
         if(target==DocIdSetIterator.NO_MORE_DOCS){
           exhausted=true;
           return !exhausted;
         }
         else if(target == current){
           // Skipping to the doc already current would move nothing, so a plain step is taken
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
      // This local shadows the field; first was read from the field above, and the field is
      // written only after the loop.
      int current=DocIdSetIterator.NO_MORE_DOCS;

      for( int i=0;i<enums.length;i++){
          if(docs[i]==DocIdSetIterator.NO_MORE_DOCS){
            continue;
          }
          // In a plain step lists at or before the previous current move by one; in skip mode
          // lists below target jump to it. With docs [3,5,9] and current 3, a plain step moves
          // only list 0.
          boolean skip=skipToKthDoc?(docs[i]< target)  :  (docs[i]<= first) ;
          if(skip ){
            // A null list counts as empty.
            if(enums[i]==null){
              docs[i]=DocIdSetIterator.NO_MORE_DOCS;
            }else{
              doc = target>0 ? enums[i].advance(target)    :   enums[i].nextDoc();
              if(doc!=DocIdSetIterator.NO_MORE_DOCS)
              {
            	 current=Math.min(current, doc);
            	 docs[i]=doc;
            	  
              exhausted=false;
              }
              else
              {
            	  docs[i]=DocIdSetIterator.NO_MORE_DOCS;
              }
            }
          }else{  
            current=Math.min(current, docs[i]);
            // A list left in place still holds a live doc, so the iterator isn't exhausted.
            exhausted=false;   
          }
      }
      this.current=current;
      
      return !exhausted;     
  }

}
