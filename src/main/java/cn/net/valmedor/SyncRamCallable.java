/*
 * Flushes one existing index's real-time writer to memory on a worker thread, logging the start
 * and the end. On failure it reports a heartbeat warning and logs an error line that omits the
 * exception. Whether or not the flush succeeds, the finally block restores the reader pause
 * signal, and an empty object is returned.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory;

class SyncRamCallable implements Callable<Object> {
	
	final String indexName;
	final String partitionKey;
	final ReaderPauseSignal.SetPauseForSqlCommand pauseSignal;
	final SqlCommandHandler owner;
	
	SyncRamCallable(SqlCommandHandler owner,String indexName, String partitionKey, ReaderPauseSignal.SetPauseForSqlCommand pauseSignal)
	{
		this.owner = owner;
		this.indexName = indexName;
		this.partitionKey = partitionKey;
		this.pauseSignal = pauseSignal;
	}
	
	@Override
    public Object call()
    {
		
		try
		{
		    SqlCommandHandler.logger.info("processSyncRam execute " + indexName +"," + partitionKey);
			// Opened with mustExists_forwrite, the same mode the delete, sync and truncate tasks
			// use, unlike the commit task's plain forwrite.
			SchemaWriterSession writer = this.owner.cache.getRealTime(indexName, this.owner.schema, SolrCoreCacheDirectory.OPENTYPE.mustExists_forwrite);
			writer.flushToRam();
			SqlCommandHandler.logger.info("processSyncRam end " + indexName +"," + partitionKey);
		}
		catch (Throwable t) {
			HeartBeatRunTimeWarnExceptions.reportException("sqlcommand_forceFlush2Ram", t);
			SqlCommandHandler.logger.error("processSyncRam end " + indexName +"," + partitionKey);
		}
		finally {
			// Restoring here means readers paused for this command resume even if opening the
			// writer or the flush throws.
			ReaderPauseSignal.RecoverForSqlCommand(pauseSignal);
		}
		
		Object result = new Object();
		return result;
    }
}
