/*
 * Records an index name and schema so that a later heartbeat can reopen that index's writer.
 * submitHeartBeat wraps the shared segment-stats thread pool in a timeout submit service and
 * submits one NonFinalMergeHeartBeatCallable with the limit 604800. The returned future goes into
 * a local set and is never awaited, so the method returns right after submitting.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.HashSet;
import java.util.Set;

import org.apache.solr.schema.IndexSchema;

public class NonFinalMergeTask
{
	final String indexName;
	final IndexSchema schema;
	public NonFinalMergeTask(String indexName,IndexSchema schema) {
		super();
		this.indexName = indexName;
		this.schema = schema;
	}
	
	public void submitHeartBeat()
	{
		SqlCommandHandler.logger.info("processmaybeMergerNonFinalHeartBeat begin " + indexName);
		YdbTimeoutSubmitService pool = new YdbTimeoutSubmitService(SegmentStats.getInstance().threadPool);
		Set future = new HashSet(); 
		NonFinalMergeHeartBeatCallable call = new NonFinalMergeHeartBeatCallable(this);
		future.add(pool.submitydb("processmaybeMergerNonFinalHeartBeat", 604800,call));
	}
}
