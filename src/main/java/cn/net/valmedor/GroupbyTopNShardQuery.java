/*
 * Runs a group-by top-N query in two stages: it fans work out over every partition and worker
 * shard of a table, then merges the per-shard maps with GroupByTopN.mergeResults. Both stages use
 * the same partition-by-shard loop. Shards left out of an optional ydb.debug.shards list, or in a
 * partition that fails YdbApi.checkPartition, are skipped. The rest go as tasks to the shared
 * index pool, and the caller blocks until every future is taken. Tasks are handed a shared error
 * queue; after the pool is handed back and a timing record is written, the first queued error, if
 * any, is rethrown.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupbyTopNShardQuery {
	public static Logger logger = LoggerFactory
			.getLogger("zalsaza.GroupbyTopNShard");

	/**
	 * Stage one submits a GroupbyTopNShardStage1Task for each shard that is not filtered out, also
	 * letting ShardSkipChecker drop shards, then merges all returned maps into one. st times the
	 * whole call for the stat log, and both st and atStartTime go to every task.
	 */
	public static HashMap<String, Object> groupbyTopNStage1(SolrParams params) throws Exception {
		long st = System.currentTimeMillis();
		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		String[] partitions = YdbUniqPartions.getPartions(params);
		String tablename = params.get("ydb.tablename");
		String shardids = params.get("ydb.debug.shards");

		// An empty set means no shard filter. With ydb.debug.shards set to "1,3", only worker ids
		// 1 and 3 get tasks in each partition; a non-empty set is what turns the filter on.
		HashSet<Integer> shardidsFilter = new HashSet<Integer>();
		if (shardids != null) {
			String[] vs = shardids.split(",");
			for (String eachShard : vs) {
				int idx = Utils.parseInt(eachShard);
				shardidsFilter.add(idx);
			}
		}

		// Row cap for each task, taken from max.return.docset.size or else the configured
		// YDB_FQ_MAX_ROW.
		int maxRows = params.getInt("max.return.docset.size",
				UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
		SolrCoreCache solrCache = SolrCoreCache.INSTANCE();
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(
				tablename, YdbUniqPartions.getPartions(params)));

		// One checker serves all shards; it is asked once per shard path and answers through an
		// AtomicBoolean rather than a return value.
		ShardSkipChecker checker = new ShardSkipChecker(
				solrCache, params, schema);
		long atStartTime = System.currentTimeMillis();
		logger.info("groupby stage1:" + params.toString());
		LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();

		QueryList queryList = ParamsUitls.getQueryList(params, schema);

		NamedThreadPool.AutoShutdownPool pool = ThreadPools
				.getIndexPoolShared();

		try {
			YdbTimeoutSubmitService<Object> service = new YdbTimeoutSubmitService<Object>(
					pool);
			Set<Future<Object>> pendings = new HashSet<Future<Object>>();
			// Every partition is crossed with every registered worker id, so two partitions and
			// four workers give up to eight tasks.
			for (String eachPartition : partitions) {
				for (Integer eachshard : WorkerRegistry.getWorkerIds()) {
					if (shardidsFilter.size() > 0
							&& (!shardidsFilter.contains(eachshard))) {
						continue;
					}

					String indexData = PartitionPath.shardPath(tablename, eachPartition,
							eachshard);
					String indexDataParitionData = PartitionPath.partitionPath(tablename,
							eachPartition);
					// The partition path depends only on the partition, yet it is checked again
					// for each shard; when the check fails, that shard gets no task. The
					// force-purge flag defaults to false.
					if (!YdbApi.checkPartition(
							indexDataParitionData,
							params.getBool("ydbcommit.force.purger.partions",
									false))) {
						continue;
					}
					String partitionKey = String.valueOf(eachshard);

					// Runs before every submit and is handed the result list, the pending set and
					// the per-index thread setting, so any waiting on earlier futures happens
					// before another one is added.
					service.waitpendingIndex(result, pendings, UniqConfig
							.INSTANCE().getInvertThreadsPerIndex());

					// the checker decides whether this shard is skipped
					AtomicBoolean needSkip = new AtomicBoolean(false);
					checker.check(indexData, needSkip);

					if (!needSkip.get()) {

						GroupbyTopNShardStage1Task sub_task = new GroupbyTopNShardStage1Task(
								errors, solrCache, indexData, schema, params,
								maxRows, queryList, st, atStartTime,
								partitionKey);
						int timeout = 7200;
						pendings.add(service.submitydb("groupbtopnshard@"
								+ indexData, timeout, sub_task));
					}
				}
			}

			// Takes futures in completion order until none are pending. A failed get() is only
			// logged and that shard adds nothing to result; whether the call fails is decided
			// later by the error queue.
			while (pendings.size() > 0) {
				try {
					Future<Object> pendingResult = service.take();
					pendings.remove(pendingResult);
					HashMap<String, Object> eachResult = (HashMap<String, Object>) pendingResult
							.get();
					result.add(eachResult);
				} catch (Throwable e) {
					logger.error("pending err:", e);
				}
			}
		} finally {
			// Runs on success and failure alike: the pool goes back to ThreadPools, and a stat
			// line records the request id from SqlParser.globalIdConfKey (0 when absent) and the
			// elapsed milliseconds.
			ThreadPools.setIndexPool(pool);

			LinkedHashMap<String, String> sqlMach = new LinkedHashMap<String, String>();
			sqlMach.put("reqid_syn", String.valueOf(params.getLong(
					SqlParser.globalIdConfKey, 0L)));
			sqlMach.put("timelen_lyn",
					String.valueOf(System.currentTimeMillis() - st));

			SqlStatLogger.logStat("SQL", "params_groupbyTopNShard_stage1", "timelen", params.toString(),
					sqlMach);
		}
		// Only the first queued error is rethrown, wrapped in a plain Exception; any others stay
		// in the queue. This runs after the finally block, so the pool has already been returned.
		if (errors.size() > 0) {
			Throwable tmp = errors.poll();
			throw new Exception(tmp);
		}
		// When a debug shard filter is set, the raw per-shard maps are logged as JSON before they
		// are merged.
		if (shardidsFilter.size() > 0) {
			logger.info("stage_1_result final "
					+ new JSONArray(result).toString());
		}
		return GroupByTopN.mergeResults(result, params, schema);

	}

	/**
	 * Stage two uses the same shard loop without the skip checker. Each shard runs a
	 * ShardSubResultTask, which searches that shard's segments in parallel and merges them, so
	 * this method merges maps that are already merged per shard. Segment failures land in the
	 * errors queue created here.
	 */
	public static HashMap<String, Object> groupbyTopNStage2(SolrParams params) throws Exception {
		long st = System.currentTimeMillis();
		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();

		String[] partitions = YdbUniqPartions.getPartions(params);
		String tablename = params.get("ydb.tablename");
		int maxRows = params.getInt("max.return.docset.size",
				UniqConfig.INSTANCE().YDB_FQ_MAX_ROW());
		String shardids = params.get("ydb.debug.shards");
		HashSet<Integer> shardidsFilter = new HashSet<Integer>();
		if (shardids != null) {
			String[] vs = shardids.split(",");
			for (String eachShard : vs) {
				int idx = Utils.parseInt(eachShard);
				shardidsFilter.add(idx);
			}
		}
		SolrCoreCache solrCache = SolrCoreCache.INSTANCE();
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(
				tablename, YdbUniqPartions.getPartions(params)));

		QueryList queryList = ParamsUitls.getQueryList(params, schema);

		NamedThreadPool.AutoShutdownPool pool = ThreadPools
				.getIndexPoolShared();

		try {
			YdbTimeoutSubmitService<Object> service = new YdbTimeoutSubmitService<Object>(
					pool);
			Set<Future<Object>> pendings = new HashSet<Future<Object>>();
			for (String eachPartition : partitions) {
				for (Integer eachshard : WorkerRegistry.getWorkerIds()) {
					if (shardidsFilter.size() > 0
							&& (!shardidsFilter.contains(eachshard))) {
						continue;
					}
					String indexData = PartitionPath.shardPath(tablename, eachPartition,
							eachshard);
					String indexDataParitionData = PartitionPath.partitionPath(tablename,
							eachPartition);
					if (!YdbApi.checkPartition(
							indexDataParitionData,
							params.getBool("ydbcommit.force.purger.partions",
									false))) {
						continue;
					}
					String partitionKey = String.valueOf(eachshard);

					// The task holds the shared errors queue so that its segment searches can
					// report into it.
					ShardSubResultTask sub_task = new ShardSubResultTask(
							indexData, params, solrCache, schema, maxRows,
							queryList, partitionKey, st, errors);

					service.waitpendingIndex(result, pendings, UniqConfig
							.INSTANCE().getInvertThreadsPerIndex());

					int timeout = 7200;
					pendings.add(service.submitydb("groupbytopNshard@"
							+ indexData, timeout, sub_task));
				}
			}

			while (pendings.size() > 0) {
				try {
					Future<Object> pendingResult = service.take();
					pendings.remove(pendingResult);
					HashMap<String, Object> eachResult = (HashMap<String, Object>) pendingResult
							.get();
					result.add(eachResult);
				} catch (Throwable e) {
					logger.error("pending err:", e);
				}
			}
		} finally {
			ThreadPools.setIndexPool(pool);

			LinkedHashMap<String, String> sqlMach = new LinkedHashMap<String, String>();
			sqlMach.put("reqid_syn", String.valueOf(params.getLong(
					SqlParser.globalIdConfKey, 0L)));
			sqlMach.put("timelen_lyn",
					String.valueOf(System.currentTimeMillis() - st));

			SqlStatLogger.logStat("SQL", "params_groupbyTopNshard_stage2", "timelen", params.toString(),
					sqlMach);
		}
		if (errors.size() > 0) {
			Throwable tmp = errors.poll();
			throw new Exception(tmp);
		}
		return GroupByTopN.mergeResults(result, params, schema);
	}
}
