/*
 * Holds the process-wide cache of pending non-final merge tasks, keyed by hour and index name. The
 * cache is built with its own timer pool, the value 1200 and a listener that submits each expired
 * task. getInstance lazily creates the single instance under a static lock.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.TimerPools;

public class NonFinalMergeManager {
	
	 ObjectCache<String, NonFinalMergeTask> mergeCache = new ObjectCache<String, NonFinalMergeTask>(new TimerPools("processmaybeMergerNonFinal_timer"), 1200,new NonFinalMergeExpiryListener(this));
	private static Object lock = new Object();
	private static NonFinalMergeManager instance = null;
	
	
	public static NonFinalMergeManager getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new NonFinalMergeManager();
			}
			return instance;
		}
	}
	
}
