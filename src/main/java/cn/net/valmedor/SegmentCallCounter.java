/*
 * Wraps a per-segment task so that a shared counter tracks how many such tasks are live: the count
 * goes up when the wrapper is built and down once when it finishes or is finalized. Counters live
 * in a ring of three slots chosen by epoch id modulo three, and advanceEpoch moves the id forward
 * at most once an hour.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentCallCounter implements Callable<Object>{
	public static  Logger LOG = LoggerFactory
			.getLogger("zalsaza.SegmentsCallCounter");
	private     static AtomicLong[] counters = {new AtomicLong(0),new AtomicLong(0),new AtomicLong(0)} ;
	private  static AtomicLong clearId = new AtomicLong(10000) ;
	private static AtomicLong lastClearTime = new AtomicLong(MillisecondClock.CLOCK.now());
	private static Object clearLock = new Object();
	
	private Callable<Object> delegate;
	// Once an hour advances the id and resets the counter slot of id-2, which callers no longer use.
	public static long advanceEpoch(){ 
		if(MillisecondClock.CLOCK.now()-lastClearTime.get()>3600000){
			synchronized(clearLock){
				if(MillisecondClock.CLOCK.now()-lastClearTime.get()>3600000){
					lastClearTime.set(MillisecondClock.CLOCK.now());
					// Example: clearId 10000 becomes 10001 and cid 9999 clears slot 0, while
					// counterFor gives slot 2 for 10001 and slot 1 for the previous id 10000, so
					// the reset slot is neither one in use.
					long cid = clearId.incrementAndGet() -2;
					int clearArrIndex = (int)(cid % counters.length) ;

					long clearcounterVal = counters[clearArrIndex].get();
					counters[clearArrIndex].set(0);
					// Each live wrapper adds one, so a value below zero or above 1000 in a slot
					// being retired is logged as an error before the regular info line.
					if(clearcounterVal<0 || clearcounterVal >1000){
						LOG.error("clear error clearArrIndex:" + clearArrIndex +",clearid:"+cid +",clearcounterVal:"+clearcounterVal+",list:"+ Arrays.toString(counters));

					}
					LOG.info("clear clearArrIndex:" + clearArrIndex +",clearid:"+cid +",clearcounterVal:"+clearcounterVal+",list:"+ Arrays.toString(counters));

				}
			}


		}
		return clearId.get();
	}
	public static AtomicLong counterFor(long id){
		
		int arrIndex = (int)(id % counters.length) ;
		return counters[arrIndex];
	}
	public  AtomicLong counter;

	public SegmentCallCounter(AtomicLong counter,Callable<Object> delegate) {
		super();
		this.delegate = delegate;
		this.counter = counter;
		long count = -99999;
		try {
			count = this.counter.incrementAndGet();
			acquired = count >= 0 ;
		}finally{
			acquired = count >= 0 ;

		}

	}

	public Object call() throws Exception {
		try {
			return delegate.call();
		} finally {
			release();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		release();
	}
	boolean acquired = false;
	Object releaseLock = new Object();
	public void release() {
		synchronized(releaseLock){
			// acquired is cleared under the lock, so the release from call() and the one from
			// finalize() together decrement at most once.
			if (acquired && counter!=null) {
				counter.decrementAndGet();
			}
			acquired = false;
		}
	}


}
