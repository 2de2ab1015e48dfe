/*
 * Sums the on-disk size of a group of DirectoryInfo objects and finds their earliest creation
 * time. Each constructor fills the public fields at once, one from a map's values, ignoring the
 * keys, and one from a list.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryInfosSize {
	public static Logger LOG = LoggerFactory
			.getLogger("zalsaza.DirectoryInfosStoreSize");

	public long totalSize = 0;// in byte
	/**
	 * Starts at construction time, so an empty group reports now as its oldest time.
	 */
	public   long oldestCreateTime =    MillisecondClock.CLOCK.now()   ;
	
	
	public DirectoryInfosSize(  Map<Long,DirectoryInfo> infos){
		accumulate(this   ,infos);
	}


	public DirectoryInfosSize(  ArrayList<DirectoryInfo> infos){
		accumulate(this   ,infos);
	}
	private void accumulate(DirectoryInfosSize obj,  Map<Long,DirectoryInfo> infos ) {
		
		for(  Map.Entry<Long, DirectoryInfo> e : infos.entrySet() ) {
			try {
				DirectoryInfo v = e.getValue();
				obj.totalSize += v.getTotalFileLength() ;
				obj.oldestCreateTime = Math.min(obj.oldestCreateTime, v.createTime)   ;
			} catch (Throwable ex) {
				// An entry that throws is logged and the rest are still counted.
				LOG.error("filelen", ex);
			}
			
			
			
		}
	}

	private void accumulate(DirectoryInfosSize obj,  ArrayList<DirectoryInfo> infos ) {
		
		for( DirectoryInfo v : infos ) {
			try {
				obj.totalSize += v.getTotalFileLength() ;
				obj.oldestCreateTime = Math.min(obj.oldestCreateTime, v.createTime)   ;
			} catch (Throwable ex) {
				LOG.error("filelen", ex);
			}
			
			
			
		}
	}
}
