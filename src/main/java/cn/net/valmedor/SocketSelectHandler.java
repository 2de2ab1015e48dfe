/*
 * Sends each shard's matching rows to one writer, chosen once per request, through the shared
 * shard fan-out of SelectHandler. The handler closes the writer only if it created it.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;

/**
 * A select with export.path: every shard's matching rows are written out by an
 * ExportCallIndexTask, into files under export.path (export.type txt or index), or for
 * export.path=socket onto the request's own socket. Answers the merged counts.
 */
public class SocketSelectHandler {

	public static HashMap<String, Object> handle(DataInputStream dis, DataOutputStream dos, final ExportWriter writer, final SolrParams params) throws Exception {
		final LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();
		// A writer from the caller is used first. Otherwise a TxtExporter is built on dos, and
		// with neither, shared is null and each ExportCallIndexTask gets no writer.
		final ExportWriter shared = writer != null ? writer : (dos != null ? new TxtExporter(params, dos) : null);
		try {
			final IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(params.get("ydb.tablename"), YdbUniqPartions.getPartions(params)));
			final QueryList queryList = ParamsUitls.getQueryList(params, schema);
			final SolrCoreCache cache = SolrCoreCache.INSTANCE();
			final int maxRows = params.getInt("max.return.docset.size", UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
			// The export row limit is separate from maxRows; both are passed to every task.
			final long limit = params.getLong("export.max.return.docset.size", UniqConfig.INSTANCE().YDB_Export_MAX_ROW());
			final String exportPath = params.get("export.path");
			List<HashMap<String, Object>> shards = SelectHandler.runOnShards(params, errors, new SelectHandler.ShardTaskFactory() {
				@Override
				public Callable<Object> create(String indexPath, String shardKey) {
					// Readers are opened while the task is being built, in the submitting thread
					// inside runOnShards, before the task is queued.
					YdbLeafReader[] readers = YdbLeafReader.ydbReder(cache.getIndexSearch(indexPath, schema, true), indexPath, false);
					return new ExportCallIndexTask(shared, cache, schema, params, exportPath, indexPath, maxRows, queryList, limit, errors, readers);
				}
			});
			return new ExportSender().mergeResults(shards, params, schema);
		} finally {
			// A writer passed in by the caller is left open for the caller to close.
			if (writer == null && shared != null) {
				shared.close();
			}
		}
	}
}
