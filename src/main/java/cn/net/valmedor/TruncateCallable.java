/*
 * Truncates one existing index through its real-time writer on a worker thread and, when
 * clearSegments is true, then clears its segments. Errors are reported as heartbeat warnings
 * instead of being thrown. The pause signal is restored on success and on failure, and an empty
 * object is returned.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;

import java.util.concurrent.Callable;

import org.apache.solr.core.SolrCoreCacheDirectory;

class TruncateCallable implements Callable<Object> {
	final String indexName;
	final boolean clearSegments;
	final ReaderPauseSignal.SetPauseForSqlCommand pauseSignal;
	final SqlCommandHandler owner;

	TruncateCallable(final SqlCommandHandler owner, final String indexName, final boolean clearSegments,
			ReaderPauseSignal.SetPauseForSqlCommand pauseSignal)
	{
		this.owner = owner;
		this.indexName = indexName;
		this.clearSegments = clearSegments;
		this.pauseSignal = pauseSignal;
	}

	@Override
    public Object call()
    {
			
			try {
			    SqlCommandHandler.logger.info("processTruncate execute " + indexName);
				SchemaWriterSession writer = this.owner.cache.getRealTime(indexName, this.owner.schema, SolrCoreCacheDirectory.OPENTYPE.mustExists_forwrite);
				writer.truncate();
				// Segments are cleared only after truncate returns. If truncate throws, this call
				// does not clear them.
				if (this.clearSegments)
				{
					writer.clearSegments();
				}
				SqlCommandHandler.logger.info("processTruncate end " + indexName);
			} catch (Throwable t) {
				HeartBeatRunTimeWarnExceptions.reportException(
						"sqlcommand_truncate", t);
			}
			finally {
				// Runs on every path, so readers paused for this command resume even when the
				// truncate fails.
				ReaderPauseSignal.RecoverForSqlCommand(pauseSignal);
			}
		

		Object result = new Object();
		return result;
    }
}
