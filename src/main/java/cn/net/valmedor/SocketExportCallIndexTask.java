/*
 * Runs a top-N export over one index directory. It submits a SocketExportTask for each segment to
 * the segments pool, collects their non-null result maps, and merges them with
 * TopNQuery.mergeResults into the map that call() returns. Segment tasks share the output writer,
 * the errors queue and an epoch-based call counter. Any throwable is queued on errors, logged and
 * rethrown wrapped.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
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

public class SocketExportCallIndexTask implements Callable<Object> {
	public static Logger logger = LoggerFactory
			.getLogger("zalsaza.Ya100SocketExportCallIndex");
	ExportWriter output;
	SolrCoreCache cache;
	IndexSchema schema;
	SolrParams params;
	String shardKey;
	String indexPath;
	int maxRows;
	QueryList queryList;
	long startTime;
	LinkedBlockingQueue<Throwable> errors;

	public SocketExportCallIndexTask
	(
			ExportWriter output,
			SolrCoreCache cache,
			IndexSchema schema,
			SolrParams params,
			String shardKey, String indexPath,
			int maxRows, QueryList queryList, long startTime,
			LinkedBlockingQueue<Throwable> errors
	) {
		this.output = output;
		this.cache = cache;
		this.schema = schema;
		this.params = params;
		this.shardKey = shardKey;
		this.indexPath = indexPath;

		this.maxRows = maxRows;
		this.queryList = queryList;
		this.startTime = startTime;

		this.errors = errors;
	}

	public Object call() throws Exception {
		try {
			long start = System.currentTimeMillis();
			IndexSearcherRef[] searchers = cache.getIndexSearch(indexPath,
					schema, true);
			YdbLeafReader[] readers = YdbLeafReader.ydbReder(searchers,
					indexPath, false);

			logger.info("ya100 socket AutoCloseReader[] " + indexPath + ","
					+ searchers.length + "@" + readers.length);

			ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
			// Live documents across all segments, passed to each segment task.
			long totalDocs = 0;
			for (YdbLeafReader eachLeafReader : readers) {
				totalDocs += eachLeafReader.contex.reader().numDocs();
			}

			// maxRows is handed to each task twice, once from this local copy and once from the
			// field; both hold the same value.
			int maxRows = this.maxRows;

			NamedThreadPool.AutoShutdownPool pool = ThreadPools
					.getSegmentsPool();
			try {

				YdbTimeoutSubmitService<Object> ydbSubmitService = new YdbTimeoutSubmitService<Object>(
						pool);
				Set<Future<Object>> pendings = new HashSet<Future<Object>>();

				// A fresh epoch for each call. Its counter and the previous epoch's counter go to
				// waitpendingSegments with the per-segment thread setting and maximum, and the
				// current counter wraps every submitted task.
				long callCount = SegmentCallCounter.advanceEpoch();
				AtomicLong callCountCounter = SegmentCallCounter
						.counterFor(callCount);
				AtomicLong previousCallCountCounter = SegmentCallCounter
						.counterFor(callCount - 1);

				for (final YdbLeafReader eachLeafReader : readers) {

					// 0. check pending thread
					ydbSubmitService.waitpendingSegments(results, pendings,
							UniqConfig.INSTANCE()
									.getInvertThreadsPerSegments(),// segment threads
							UniqConfig.INSTANCE()
									.getInvertThreadsPerSegmentsMax(),// segments max
							callCountCounter,// call counts
							previousCallCountCounter // previous call counts
					);

					// 1. sub task call
					SocketExportTask sub_task = new SocketExportTask(
							eachLeafReader,
							maxRows, totalDocs,
							readers, this.maxRows, // maxRows
							schema, params,
							shardKey, indexPath,
							this.queryList, output,
							this.startTime, // starttime
							this.errors //error
					);

					// 1.2 submit to pool
					int timeout = 7200;
					// Each task is wrapped in a SegmentCallCounter tied to this epoch's counter;
					// 7200 is the timeout value passed for each one.
					pendings.add(ydbSubmitService.submitydb("ya100_socket_exportcallindex@"
									+ indexPath, timeout,
							new SegmentCallCounter(callCountCounter, sub_task)));

				}

				// Drains all futures in completion order: null maps are skipped and a failed get()
				// is only logged, so the merge sees only segments that returned a map.
				while (pendings.size() > 0) {

					try {
						Future<Object> eachResult = ydbSubmitService.take();
						pendings.remove(eachResult);
						HashMap<String, Object> eachResultMap = (HashMap<String, Object>) eachResult
								.get();
						if (eachResultMap == null) {
							continue;
						}
						results.add(eachResultMap);
					} catch (Throwable e) {
						logger.error("pending err:", e);
					}

				}
			} finally {
				// Gives the pool back even if submitting or waiting throws, and before the merge
				// runs.
				ThreadPools.setIndexPoolShared(pool);
			}

			// Debug logging cuts the JSON of all segment maps with Utils.cutForLog before writing
			// it.
			if (logger.isDebugEnabled()) {
				logger.debug("export_result=" + Utils.cutForLog(new JSONArray(results).toString()));
			}

			// 2. merge result
			HashMap<String, Object> result = new TopNQuery().mergeResults(results,
					params, schema);
			// Elapsed time covers opening the readers, all segment tasks and the merge.
			long taken = System.currentTimeMillis() - start;
			logger.info("ya100 socket export_timetaken=" + taken + ","
					+ indexPath + "," + params.toString());

			return result;
		} catch (Throwable e) {
			// Recorded both in the shared queue and as the thrown exception, so both the queue's
			// reader and the future's get() see it.
			this.errors.offer(e);
			logger.error("ya100 socket export_timetaken=,"
					+ indexPath + "," + params.toString(), e);
			throw new Exception(e);
		}
	}
}
