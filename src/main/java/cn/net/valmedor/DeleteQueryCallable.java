/*
 * Deletes the documents matching a query from one existing index on a worker thread. The query
 * list is built from the owner's request parameters and schema, then the index's real-time writer
 * is opened for writing and runs the delete. Errors are reported as heartbeat warnings instead of
 * being thrown, and an empty object is returned.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory;

class DeleteQueryCallable implements Callable<Object> {
	final String indexName;
	final String partitionKey;
	final ReaderPauseSignal.SetPauseForSqlCommand pauseSignal;
	final SqlCommandHandler owner;
	DeleteQueryCallable(SqlCommandHandler owner, String indexName,
			String partitionKey,
			ReaderPauseSignal.SetPauseForSqlCommand pauseSignal)
	{
		this.owner = owner;
		this.indexName = indexName;
		this.partitionKey = partitionKey;
		this.pauseSignal = pauseSignal;
	}

	@Override
    public Object call()
    {
		
			try {
				SqlCommandHandler.logger.info("processDeleteQuery execute " +indexName + "," + partitionKey);
				// The query list is parsed before the writer is opened, so malformed parameters
				// fail before this task touches the index.
				QueryList queryList= ParamsUitls.getQueryList(
						this.owner.params, this.owner.schema);
				SchemaWriterSession writer = this.owner.cache.getRealTime(indexName, this.owner.schema, SolrCoreCacheDirectory.OPENTYPE.mustExists_forwrite);
				writer.deleteByQuery(queryList);
				
				SqlCommandHandler.logger.info("processDeleteQuery end " +indexName + "," + partitionKey);
			} catch (Throwable t) {
				HeartBeatRunTimeWarnExceptions.reportException(
						"sqlcommand_deleteByQuery", t);
			}
			finally {
				// Runs on success and on failure, so readers paused for this command resume even
				// when the delete throws.
				ReaderPauseSignal.RecoverForSqlCommand(pauseSignal);
			}
		

		Object result = new Object();
		return result;
    }
}
