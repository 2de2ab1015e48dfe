/*
 * Builds every shard task of a prepared export before starting any of them, records how many there
 * are in the request context, then hands each task to the async pool without waiting. prepare
 * therefore returns at once, and the context is the only place that tracks when the export ends.
 * Every partition that passes the partition check gets one task per worker id, with no shard
 * filter.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a local export of a prepared request: one LocalExportCallIndexTask per shard of every
 * requested partition that exists here, all writing into the request context, which the caller
 * reads until its rows end.
 */
public class ShardRequestPreparer {
	public static Logger logger = LoggerFactory.getLogger("zalsaza.ShardRequestPreparer");

	public static void prepare(final RequestContext context, SolrParams params, IndexSchema schema) {
		// One start time, a single error queue, a single query list and one row cap are shared by
		// all tasks of the request.
		long st = System.currentTimeMillis();
		LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();
		QueryList queryList = ParamsUitls.getQueryList(params, schema);
		SolrCoreCache cache = SolrCoreCache.INSTANCE();
		int maxRows = params.getInt("max.return.docset.size", UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
		String tablename = params.get("ydb.tablename");
		ArrayList<LocalExportCallIndexTask> tasks = new ArrayList<LocalExportCallIndexTask>();
		for (String partition : YdbUniqPartions.getPartions(params)) {
			if (!YdbApi.checkPartition(PartitionPath.partitionPath(tablename, partition), params.getBool("ydbcommit.force.purger.partions", false))) {
				continue;
			}
			for (Integer shard : WorkerRegistry.getWorkerIds()) {
				String indexPath = PartitionPath.shardPath(tablename, partition, shard);
				tasks.add(new LocalExportCallIndexTask(errors, cache, context, String.valueOf(shard), indexPath, params, schema, maxRows, queryList, st));
			}
		}
		// The count is set before the first submit, so a task that ends early cannot make the
		// context look done while others are still queued. When no partition passes the check, the
		// count is zero and nothing is submitted.
		context.addIndexes(tasks.size());
		// Nothing keeps or waits on the futures from this service; the caller follows progress
		// only through the context.
		YdbTimeoutSubmitService<Object> service = new YdbTimeoutSubmitService<Object>(ThreadPools.getAsyncPool());
		for (final LocalExportCallIndexTask task : tasks) {
			// a failed index still counts as finished, so the reader's rows end
			service.submitydb("localexport@" + task.indexPath, 7200, new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					try {
						return task.call();
					} catch (Exception e) {
						// The exception is thrown again after finish, so the submit service still
						// sees the task as failed.
						context.finish();
						throw e;
					}
				}
			});
		}
	}
}
