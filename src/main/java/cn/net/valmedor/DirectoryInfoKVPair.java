/*
 * Pairs a key with a DirectoryInfo and orders pairs by the directory's total file size, which is
 * cached on first read. It decides whether an index is large enough to count as final under the
 * configured merge limits.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;

import org.apache.lucene.index.IndexReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryInfoKVPair implements Comparable<Object> {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.DirectoryInfoKVPair");
	public   String key;
	public DirectoryInfo info;
	
	
	public static StringBuffer join(ArrayList<DirectoryInfoKVPair> infos  ) {
		StringBuffer sb  = new StringBuffer();
		for (DirectoryInfoKVPair v : infos) {
				sb.append(v.describe()).append(",");
		}
		return sb;
	}
	public String describe() {
		
		return 
				" ["+ Utils.cutForLogEnd( key ,64   ) +","+ getLength() +","+ isFinalIndex(false)+","+ isFinalIndex(true)+"]"  ;
		  
		
	}
 
	
	public DirectoryInfoKVPair(String key0 , DirectoryInfo  info0) {
		this.key = key0;
		this.info = info0;
	}
	
	
	public int compareByLength (DirectoryInfoKVPair v2) {
		// -1  v1 < v2
		//0   v1 == v2
		// 1   V1> v2
		return this.getLength().compareTo(  v2.getLength()  );
	}
	
	/**
	 * At or under the size limit the answer is false; over it, with live checking off, it is true.
	 * Otherwise the size is scaled by the share of live documents, with one added to both counts
	 * so an empty index cannot divide by zero. Example: 1000 bytes, maxDoc 99 and numDocs 49 give
	 * percent 50 and filelen 500. The result is then true only if 500 is still over the limit and
	 * 50 meets the minimum percent. A failure during this check returns false.
	 */
	public boolean isFinalIndex(boolean isFinal) {
		long fl = getLength();
		if(    fl > UniqConfig.INSTANCE().mergerMaxFileSize(  isFinal  )  ) {
			LOG.info("isFinalindex "+" isfinalmerger: "+isFinal+ " "+"filelen="+fl +"@"+    UniqConfig.INSTANCE().mergerMaxFileSize(  isFinal  )  );
			
			if(  !UniqConfig.INSTANCE().mergerCheckLive()) {
				
				return true;
			}
			else {
				try {
					IndexSearcherRef writer = 	info.getOrCreateWriter();
					 IndexReader reader = writer.getSearcher(true).getReader();
					 
					 long total = reader.maxDoc() +1 ;
					 long numdoc = reader.numDocs() + 1;
					 
					 
					 long percent=  numdoc*100 /total ;
					 
					 long filelen = (fl*numdoc) /total ;
					 
					 LOG.info("isFinal percent"+percent+"="+"100*"+numdoc+"/"+total+","+"filelen="+filelen+"@"+  UniqConfig.INSTANCE().mergerMaxFileSize(  isFinal  )  );
					 if(filelen > UniqConfig.INSTANCE().mergerMaxFileSize( isFinal )    &&
							  percent >=  UniqConfig.INSTANCE().mergerMaxFileMinpercent()     
							  ) {
						 
						 LOG.info("isFinal over percent"+percent+"="+"100*"+numdoc+"/"+total+","+"filelen="+filelen+"@"+  UniqConfig.INSTANCE().mergerMaxFileSize(  isFinal  )  );
						 
								 return true ;
				     } else {
				    	 return false ;
				     }
					 
				} catch (Throwable e) {
					LOG.info("isFinal" + key,e);
					return false;
				}
				 
				
			}
			
			
			
		} else {
			return false   ;
		}
		
		
		
	}
	
	
	/**
	 * Set on the first getLength call and never cleared.
	 */
	Long cachedLength=null  ;
	public Long getLength() {
		
		if(cachedLength != null ) {
			return cachedLength ;
		} else {
			Long ret = info.getTotalFileLength();
			cachedLength = ret;
			return ret;
		}
		
 
	}
	
	/**
	 * Sorts ascending by length; a non-pair argument fails the cast.
	 */
	@Override
	public int compareTo(Object o1 ) {
		// -1  v1 < v2
		//0   v1 == v2
		// 1   V1> v2
		return this.compareByLength( ((DirectoryInfoKVPair)o1) ) ;
	}
	
	

}
