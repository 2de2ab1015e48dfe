/*
 * Computes one shard's stage-two group-by top-N result. It gets the shard's segment readers, runs
 * a SegmentSearchTask for each segment in the segments pool, and merges the non-null segment maps
 * with GroupByTopN.mergeResults. Each SegmentSearchTask reads these fields directly through its
 * parent reference, so they act as the shared query context for all segments of the shard.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.json.JSONObject;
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

final class ShardSubResultTask implements Callable<Object> {
	final String indexName;
	final SolrParams params;// sql request
	final SolrCoreCache cache;// local cache
	final IndexSchema schema;
	final int maxRows;
	final QueryList queryList;
	final String partitionKey;
	final long startTime;
	final LinkedBlockingQueue<Throwable> errors;

	ShardSubResultTask(String indexName, SolrParams params,
			SolrCoreCache cache, IndexSchema schema, int maxRows,
			QueryList queryList, String partitionKey, long startTime,
			LinkedBlockingQueue<Throwable> errors) {
		this.indexName = indexName;
		this.params = params;
		this.cache = cache;
		this.schema = schema;
		this.maxRows = maxRows;
		this.queryList = queryList;
		this.partitionKey = partitionKey;
		this.startTime = startTime;
		this.errors = errors;
	}

	public Object call() {
		// Readers from GroupByTopN.getReaders are used when present; on null, the shard's
		// searchers are opened through the core cache and wrapped instead.
		YdbLeafReader[] readers = GroupByTopN.getReaders(indexName, params);
		if (readers == null) {
			GroupbyTopNShardQuery.logger.info("eachSubResult=null " + indexName);
			IndexSearcherRef[] searchRef = cache.getIndexSearch(indexName,
					schema, true);
			readers = YdbLeafReader.ydbReder(searchRef, indexName, false);
		}
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		// Live-document total across segments, the denominator for each segment's share of
		// maxRows.
		long totalDocs = 0;
		for (YdbLeafReader eachLeafReader : readers) {
			totalDocs += eachLeafReader.contex.reader().numDocs();
		}

		int maxRows = this.maxRows;

		NamedThreadPool.AutoShutdownPool pool = ThreadPools
				.getSegmentsPool();
		try {
			YdbTimeoutSubmitService<Object> service = new YdbTimeoutSubmitService<Object>(
					pool);
			Set<Future<Object>> pendings = new HashSet<Future<Object>>();
			for (final YdbLeafReader eachLeafReader : readers) {
				SegmentSearchTask sub_task = new SegmentSearchTask(this, maxRows, eachLeafReader,
						totalDocs);
				// Called before each submit with the result list, the pending set and the
				// per-segment thread setting.
				service.waitpendingIndex(result, pendings,
						UniqConfig.INSTANCE().getInvertThreadsPerSegments());

				pendings.add(service.submitydb("groupbytonNshard@"
						+ indexName, 7200, sub_task));

			}

			// Null segment results, returned when a segment's doc set is null, are skipped, and a
			// failed get() is only logged. Segment exceptions have already been offered to errors
			// by the segment task, and groupbyTopNStage2 rethrows from that queue.
			while (pendings.size() > 0) {
				try {
					Future<Object> pendingResult = service.take();
					pendings.remove(pendingResult);
					HashMap<String, Object> eachResult = (HashMap<String, Object>) pendingResult
							.get();
					if (eachResult == null) {
						continue;
					}
					result.add(eachResult);
				} catch (Throwable e) {
					GroupbyTopNShardQuery.logger.error("pending err:", e);
				}
			}
		} finally {
			ThreadPools.setIndexPoolShared(pool);
		}

		// The merged map is this shard's result, which groupbyTopNStage2 merges again across
		// shards.
		HashMap<String, Object> r = GroupByTopN.mergeResults(result, params,
				schema);

		if (GroupbyTopNShardQuery.logger.isDebugEnabled()) {
			GroupbyTopNShardQuery.logger.debug("stage_2_result_merger=" + new JSONObject(r));
		}

		return r;
	}
}
