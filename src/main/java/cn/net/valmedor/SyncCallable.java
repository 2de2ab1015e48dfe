package cn.net.valmedor;

import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory;

/**
 * Syncs one index's real-time writer, then optionally resets it to 0 and reopens it. Each flag
 * takes effect only when it is exactly the lowercase string "true". A null flag throws inside the
 * try and is logged by the catch.
 */
class SyncCallable implements Callable<Object> {
	final String indexName;
	final String partitionKey;
	final String forceLoadFlag;
	final String reopenFlag;
	final ReaderPauseSignal.SetPauseForSqlCommand pauseSignal;
	final SqlCommandHandler owner;

	SyncCallable(SqlCommandHandler owner,String indexName, String partitionKey, String forceLoadFlag,
			String reopenFlag, ReaderPauseSignal.SetPauseForSqlCommand pauseSignal)
	{
		this.owner = owner;
		this.indexName = indexName;
		this.partitionKey = partitionKey;
		this.forceLoadFlag = forceLoadFlag;
		this.reopenFlag = reopenFlag;
		this.pauseSignal = pauseSignal;
	}

	@Override
    public Object call()
    {

		
		try
		{
		    SqlCommandHandler.logger.info("processSync execute " + this.indexName +"," + partitionKey);
			SchemaWriterSession writer = this.owner.cache.getRealTime(this.indexName, this.owner.schema, SolrCoreCacheDirectory.OPENTYPE.mustExists_forwrite);
			writer.sync();
			if (this.forceLoadFlag.equals("true"))
			{
				// Runs only after sync() has returned without throwing.
				writer.resetTo(0L);
			}

			if (this.reopenFlag.equals("true"))
			{
				writer.reopen(false);
			}
			SqlCommandHandler.logger.info("processSync end " + this.indexName +"," + partitionKey);
		}
		catch (Throwable t) {
			// failures are logged; like the other command tasks, the command goes on
			SqlCommandHandler.logger.error("processSync error " + this.indexName +"," + partitionKey, t);
		}
		finally {
			// Releases the pause even when sync, reset or reopen throws.
			ReaderPauseSignal.RecoverForSqlCommand(this.pauseSignal);
		}
		
		Object result = new Object();
		return result;
    }
}
