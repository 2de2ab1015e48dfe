/*
 * When an entry expires from the merge cache, this listener submits that entry's merge heartbeat.
 * A null task is ignored and commit does nothing.
 */
package cn.net.valmedor;

class NonFinalMergeExpiryListener implements ObjectCacheListener{
	final NonFinalMergeManager manager;
	NonFinalMergeExpiryListener(NonFinalMergeManager manager)
	{
		this.manager = manager;
	}

	public void onExpire(String key, NonFinalMergeTask task)
	{
		if(task!=null)
		task.submitHeartBeat();
	}

	
	@Override
	public void commit() {
		
	}

	@Override
	public void expire(Object paramK, Object paramV) {
		onExpire((String)paramK, (NonFinalMergeTask)paramV);
	}

}
