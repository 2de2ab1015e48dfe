/*
 * Runs a socket export through the same shard fan-out as a select, with one TxtExporter on the
 * request's output stream shared by every shard task. Each task writes rows directly to that
 * stream, while its returned map only carries counts for the merge.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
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
 * A socket export that carries export.schema.info: every shard streams its rows (rows, or groups
 * when facet.cross.fl is set) onto the request's socket through a SocketExportCallIndexTask.
 * Answers the merged counts.
 */
public class SocketExportHandler {

	public static HashMap<String, Object> handle(DataInputStream dis, DataOutputStream dos, final SolrParams params) throws Exception {
		final long st = System.currentTimeMillis();
		final LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();
		final IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(params.get("ydb.tablename"), YdbUniqPartions.getPartions(params)));
		final QueryList queryList = ParamsUitls.getQueryList(params, schema);
		final SolrCoreCache cache = SolrCoreCache.INSTANCE();
		final int maxRows = params.getInt("max.return.docset.size", UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
		// A single writer over dos is shared by all shards, so the rows of every shard go out on
		// the same stream.
		final ExportWriter output = new TxtExporter(params, dos);
		try {
			List<HashMap<String, Object>> shards = SelectHandler.runOnShards(params, errors, new SelectHandler.ShardTaskFactory() {
				@Override
				public Callable<Object> create(String indexPath, String shardKey) {
					return new SocketExportCallIndexTask(output, cache, schema, params, shardKey, indexPath, maxRows, queryList, st, errors);
				}
			});
			// The counts are merged by TopNQuery rather than by the ExportSender used for plain
			// selects.
			return new TopNQuery().mergeResults(shards, params, schema);
		} finally {
			// Closing in finally ends the output even when a shard error makes runOnShards throw.
			output.close();
		}
	}
}
