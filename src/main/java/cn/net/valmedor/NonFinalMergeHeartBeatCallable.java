/*
 * Asks one existing index's real-time writer to merge its non-final segments if needed, logging
 * the boolean result. Failures during the merge are reported as heartbeat warnings, and an empty
 * object is returned.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory;

class NonFinalMergeHeartBeatCallable implements Callable<Object> {
	
	final NonFinalMergeTask merger;
	NonFinalMergeHeartBeatCallable(NonFinalMergeTask merger)
	{
		this.merger = merger;
	}
	@Override
    public Object call()
    {
		// The writer is opened outside the try, so a failure to open it propagates to the
		// submitting pool instead of being reported as a heartbeat warning.
		SchemaWriterSession writer = SolrCoreCache.INSTANCE().getRealTime(merger.indexName,merger.schema , SolrCoreCacheDirectory.OPENTYPE.mustExists_forwrite);
		try
		{
			SqlCommandHandler.logger.info("processmaybeMergerNonFinalHeartBeat  execute " + writer.getName());
			boolean n = writer.maybeMergeNonFinal();
			SqlCommandHandler.logger.info("processmaybeMergerNonFinalHeartBeat end " + n + "," + writer.getName());
		}
		catch (Throwable t) {
			HeartBeatRunTimeWarnExceptions.reportException("sqlcommand_maybeMergerNonFinal", t);
		}
		
		Object result = new Object();
		return result;
    }
}
