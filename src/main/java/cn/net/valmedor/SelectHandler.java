package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A select on this worker: stage 1 runs a SelectTopNShardStage1Task on every shard of every
 * requested partition and merges their best documents; stage 2 reads the output columns of the
 * documents the master picked.
 */
public class SelectHandler {
	public static Logger logger = LoggerFactory.getLogger("zalsaza.SelectHandler");

	/** Builds one task per shard index path of the request that exists here. */
	interface ShardTaskFactory {
		Callable<Object> create(String indexPath, String shardKey);
	}

	/**
	 * Runs the tasks of every shard (ydb.debug.shards limits the shards, a missing partition is
	 * skipped) on the index pool and returns their non-null results; the first error any task
	 * queued on errors fails the call after all have ended.
	 */
	static List<HashMap<String, Object>> runOnShards(SolrParams params, LinkedBlockingQueue<Throwable> errors, ShardTaskFactory factory) throws Exception {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		String tablename = params.get("ydb.tablename");
		HashSet<Integer> shardFilter = new HashSet<Integer>();
		String shardids = params.get("ydb.debug.shards");
		if (shardids != null) {
			for (String s : shardids.split(",")) {
				shardFilter.add(Integer.parseInt(s.trim()));
			}
		}
		NamedThreadPool.AutoShutdownPool pool = ThreadPools.getIndexPoolShared();
		try {
			YdbTimeoutSubmitService<Object> service = new YdbTimeoutSubmitService<Object>(pool);
			Set<Future<Object>> pendings = new HashSet<Future<Object>>();
			for (String partition : YdbUniqPartions.getPartions(params)) {
				if (!YdbApi.checkPartition(PartitionPath.partitionPath(tablename, partition), params.getBool("ydbcommit.force.purger.partions", false))) {
					continue;
				}
				for (Integer shard : WorkerRegistry.getWorkerIds()) {
					if (shardFilter.size() > 0 && !shardFilter.contains(shard)) {
						continue;
					}
					String indexPath = PartitionPath.shardPath(tablename, partition, shard);
					service.waitpendingIndex(result, pendings, UniqConfig.INSTANCE().getInvertThreadsPerIndex());
					pendings.add(service.submitydb("select@" + indexPath, 7200, factory.create(indexPath, String.valueOf(shard))));
				}
			}
			while (pendings.size() > 0) {
				try {
					Future<Object> f = service.take();
					pendings.remove(f);
					Object r = f.get();
					if (r instanceof HashMap) {
						result.add((HashMap<String, Object>) r);
					}
				} catch (Throwable e) {
					logger.error("pending err:", e);
				}
			}
		} finally {
			ThreadPools.setIndexPool(pool);
		}
		if (errors.size() > 0) {
			throw new Exception(errors.poll());
		}
		return result;
	}

	public static HashMap<String, Object> handle(final SolrParams params) throws Exception {
		final long st = System.currentTimeMillis();
		final LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();
		final IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(params.get("ydb.tablename"), YdbUniqPartions.getPartions(params)));
		final QueryList queryList = ParamsUitls.getQueryList(params, schema);
		final SolrCoreCache cache = SolrCoreCache.INSTANCE();
		final int maxRows = params.getInt("max.return.docset.size", UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
		List<HashMap<String, Object>> shards = runOnShards(params, errors, new ShardTaskFactory() {
			@Override
			public Callable<Object> create(String indexPath, String shardKey) {
				return new SelectTopNShardStage1Task(errors, cache, indexPath, schema, params, maxRows, queryList, st, indexPath);
			}
		});
		return new ExportSender().mergeResults(shards, params, schema);
	}

	public static HashMap<FieldKey, Object[]> handleStage2(SolrParams params) {
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(params.get("ydb.tablename"), YdbUniqPartions.getPartions(params)));
		return ExportSender.readRows(params, schema);
	}
}
