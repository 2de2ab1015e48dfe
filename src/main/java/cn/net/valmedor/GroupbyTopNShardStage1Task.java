/*
 * Runs the first stage of a group-by top-N query on one index. It opens searchers for the index
 * from the core cache, turns them into leaf readers, registers those readers with GroupByTopN
 * under the index name and params, and then runs one GroupbyShardWorker per segment on the shared
 * segments pool. Every worker gets the summed live document count of all segments and topN as its
 * slice number. Results are collected as maps and merged by GroupByTopN.mergeResults into one map
 * for this shard; a failure anywhere in the call is queued in errors and rethrown wrapped.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupbyTopNShardStage1Task implements Callable<Object>{
	public static  Logger LOG = LoggerFactory
			.getLogger("zalsaza.GroupbyTopNShardStage1CallIndex");
	 LinkedBlockingQueue<Throwable> errors;
	 SolrCoreCache cache;
	 String indexName;
	 IndexSchema schema;
	 SolrParams params;
	 int topN;
	 QueryList queryList;
	 long startTime;
	 long setupTime;
	 String key;

	public GroupbyTopNShardStage1Task(LinkedBlockingQueue<Throwable> errors,
			SolrCoreCache cache, String indexName, IndexSchema schema,
			SolrParams params, int topN,

			QueryList queryList, long startTime, long setupTime, String key

	) {
		this.errors=errors;
		this.cache = cache;
		this.indexName = indexName;
		this.schema = schema;
		this.params = params;
		this.topN = topN;

		this.queryList = queryList;

		this.startTime = startTime;
		this.setupTime = setupTime;
		this.key = key;

	}



	public Object call() throws Exception {

		try {
			long start = System.currentTimeMillis();

			IndexSearcherRef[] searchers = cache.getIndexSearch(indexName, schema, true);

			YdbLeafReader[] readers = YdbLeafReader.ydbReder(searchers,
					indexName, false);
			GroupByTopN.putReaders(indexName, params, readers);


			List<HashMap<String, Object>> rs = new ArrayList<HashMap<String, Object>>();

			YdbLeafReader[] all = readers;
			long docsNum = 0;
			for (YdbLeafReader leafapp : all) {
				docsNum += leafapp.contex.reader().numDocs();
			}
			int sliceNum = topN;
			

			AutoShutdownPool segmentsPool = ThreadPools.getSegmentsPool();
			try {
				YdbTimeoutSubmitService ges = new YdbTimeoutSubmitService(
						segmentsPool);
				
				Set<Future> fset = new HashSet<Future>();

				// Counter and previous counter are taken once, so all workers of this call share
				// the same slot even if another call advances the epoch.
				long epoch = SegmentCallCounter.advanceEpoch();
				AtomicLong counter = SegmentCallCounter.counterFor(epoch);
				AtomicLong counterPre = SegmentCallCounter.counterFor(epoch-1);
				for (YdbLeafReader leaf : all) {

					{

						// Runs before every submission with the pending futures, the result list,
						// the two configured per-segment thread settings and both epoch counters.
						ges.waitpendingSegments(rs, fset, UniqConfig.INSTANCE()
								.getInvertThreadsPerSegments(), UniqConfig
								.INSTANCE().getInvertThreadsPerSegmentsMax(),

								counter,counterPre);
						
						fset.add(ges.submitydb(
								"GroupbyTopNShardStage1CallIndex@" + indexName,
								7200, new SegmentCallCounter(counter, new GroupbyShardWorker(
										errors, sliceNum, schema,
										docsNum, params, queryList,
										leaf, startTime, setupTime, key,
										indexName)
										)
								));
					}

				}
				

				// Drains until every submitted future has been taken; an exception from one
				// segment is logged and that segment is left out of the merge rather than failing
				// the stage.
				while (fset.size() > 0) {
					try {
						Future f = ges.take();

						fset.remove(f);
						Object obj = f.get();
						if (obj != null) {

							HashMap jo = (HashMap) obj;
							rs.add(jo);

						}

					} catch (Throwable e) {
						LOG.error("pending err:", e);
					}
				}

			} finally {
				// Executed even if submission or draining throws, so the pool taken above always
				// goes back to ThreadPools.
				ThreadPools.setIndexPoolShared(segmentsPool);
			}

			if (LOG.isDebugEnabled())
				LOG.debug("stage_1_result="
						+ Utils.cutForLog(new JSONArray(
								rs).toString()));

			HashMap rt = GroupByTopN.mergeResults(rs,params, this.schema);

			// The timing line is written at info level but only when debug logging is enabled.
			if (LOG.isDebugEnabled())
				LOG.info("stage_1_timetaken="
						+ (System.currentTimeMillis() - start) + "," + indexName + ","
						+ params.toString());

			return rt;
		} catch (Throwable e) {

			errors.offer(e);
			LOG.error("SelectTopNShardStage1CallIndex ", e);
			throw new Exception(e);
		}

	}

}
