/*
 * Runs a commit of one index partition on a worker thread. It opens the index's real-time writer
 * for writing, prepares the commit, and commits the partition while the writer is flagged as
 * committing. It then registers a non-final merge task under a key built from the current hour and
 * the index name, and asks the owner to flush the context of every leaf reader in the index's
 * searchers. Failures are reported and logged rather than thrown. The finally block restores the
 * reader pause signal and clears the committing flag whether or not the commit succeeded.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory;

class CommitJobCallable implements Callable<Object>{
   
	final String indexName;
	final String partitionKey;
	final ReaderPauseSignal.SetPauseForSqlCommand pauseSignal;
	final SqlCommandHandler owner;
	CommitJobCallable(SqlCommandHandler owner,String indexName,String partitionKey,ReaderPauseSignal.SetPauseForSqlCommand pauseSignal)
	{
		this.owner = owner;
		this.indexName = indexName;
		this.partitionKey = partitionKey;
		this.pauseSignal = pauseSignal;
	}
	
	@Override
    public Object call()
    {
		SchemaWriterSession writer = null;
		try
		{
			SqlCommandHandler.logger.info("ydbCommitJob execute " + indexName +"," + partitionKey);
			writer = this.owner.cache.getRealTime(indexName, this.owner.schema, SolrCoreCacheDirectory.OPENTYPE.forwrite);
			writer.prepareCommit();
			// The flag is raised only after prepareCommit returns and is lowered again here on
			// success; the finally block also lowers it, so a throwing commitJob does not leave
			// the writer marked as committing.
			writer.setCommitting(true);
			writer.commitJob(partitionKey);
			writer.setCommitting(false);
			SqlCommandHandler.logger.info("ydbCommitJob end " + indexName +"," + partitionKey);
			
			// The key is the ten-digit yyyyMMddHH hour, then "@", then the index name, so every
			// commit of the same index within one clock hour puts into the same cache entry and
			// replaces the earlier task.
			String hour = new SimpleDateFormat("yyyyMMddHH").format(new Date(MillisecondClock.CLOCK.now()));
			NonFinalMergeManager.getInstance().mergeCache.put(hour+"@"+indexName, new NonFinalMergeTask(indexName, this.owner.schema));
			
			// This has its own catch so that a failing reader flush is only logged. It is not
			// reported as a heartbeat warning and does not count as a failed commit.
			try {
				IndexSearcherRef[] searchers = this.owner.cache.getIndexSearch(indexName, this.owner.schema, true);
				// Null searchers become an empty array, so ydbReder is still called and the flush
				// loop simply does nothing.
				if(searchers==null)
				{
					searchers = new IndexSearcherRef[0];
				}
				YdbLeafReader[] readers = YdbLeafReader.ydbReder(searchers, indexName, false);
				if(readers!=null)
				{
					for (YdbLeafReader read : readers)
					{
						this.owner.flushContext(read.contex);
					}
				}
			} catch (Throwable e) {
				SqlCommandHandler.logger.info("ydbCommitJob execute " + indexName +"," + partitionKey,e);
			}
			
		} catch (Throwable t) {
			HeartBeatRunTimeWarnExceptions.reportException(
					"sqlcommand_ydbCommitJob", t);
			SqlCommandHandler.logger.info("ydbCommitJob execute " + indexName +"," + partitionKey,t);
		}
		finally {
			ReaderPauseSignal.RecoverForSqlCommand(pauseSignal);
			if(writer!=null)
			{
				writer.setCommitting(false);
			}
		}
		Object result = new Object();
		return result;
    }
}
