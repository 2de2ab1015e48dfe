/*
 * Closes an IndexSearcherRef detached by DirectoryInfo.finalize on a background pool thread, and
 * records when that close started.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;

import java.util.concurrent.atomic.AtomicLong;

class FinalizeTask extends RunWithName {
	final DirectoryInfo directoryInfo ;
	AtomicLong startTime = new AtomicLong(-1L);
	final IndexSearcherRef writer;
	
	@Override
	public long getStartTs() {
		// Until run records a start, the current time is returned instead of the -1 placeholder.
		if(startTime.get() >0) {
			return startTime.get();
		} else {
			return MillisecondClock.CLOCK.now();
		}
		  
	}
	
	FinalizeTask (DirectoryInfo directoryInfo , IndexSearcherRef writer ) {
		this.directoryInfo=directoryInfo;
		this.writer = writer;
		
	}
	@Override
	public void run() {
		startTime.set(MillisecondClock.CLOCK.now());
		writer.close();
		 
		
	}

	@Override
	public String debugmsg() {
		
		return "DirectoryInfo_finalize";
	}

	@Override
	public int  warntimetout() {
		return 60*60 ;
	}

	@Override
	public int  timetout() {
		return 60*60*24 * 7 ;
	}
	   
	
}
