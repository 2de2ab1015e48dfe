/*
 * Exports the matching rows of one index directory. It runs a LocalExportCallable on each of its
 * segments in the segments pool, then calls finish() on the shared writer. Segment results are not
 * kept; the callables are given the output to write through. Any throwable is queued on errors,
 * logged and rethrown wrapped, and call() returns a fresh Object only on success.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.HashSet;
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

public class LocalExportCallIndexTask implements Callable<Object> {
	public static Logger logger = LoggerFactory
			.getLogger("zalsaza.Ya100LocalExportCallIndex");
	LinkedBlockingQueue<Throwable> errors;
	SolrCoreCache cache;
	RequestContext output;
	String shardKey;
	String indexPath;
	SolrParams params;
	IndexSchema schema;
	int maxRows;
	QueryList queryList;
	long startTime;

	public LocalExportCallIndexTask
	(
			LinkedBlockingQueue<Throwable> errors,
			SolrCoreCache cache,
			RequestContext output,
			String shardKey, String indexPath, SolrParams params,
			IndexSchema schema, int maxRows, QueryList queryList,
			long startTime
	) {
		this.errors = errors;
		this.cache = cache;
		this.output = output;
		this.shardKey = shardKey;
		this.indexPath = indexPath;
		this.params = params;
		this.schema = schema;
		this.maxRows = maxRows;
		this.queryList = queryList;
		this.startTime = startTime;
	}

	public Object call() throws Exception {
		try {
			long start = System.currentTimeMillis();
			IndexSearcherRef[] searchers = cache.getIndexSearch(indexPath,
					schema, true);
			YdbLeafReader[] readers = YdbLeafReader.ydbReder(searchers,
					indexPath, false);
			logger.info("ya100 local AutoCloseReader[] " + indexPath + ","
					+ searchers.length + "@" + readers.length);

			ExportWriter output = this.output;

			// Sum of live documents over all segments, handed to every callable along with that
			// segment's reader.
			long totalDocs = 0;
			for (YdbLeafReader eachLeafReader : readers) {
				totalDocs += eachLeafReader.contex.reader().numDocs();
			}

			NamedThreadPool.AutoShutdownPool pool = ThreadPools
					.getSegmentsPool();
			try {
				YdbTimeoutSubmitService<Object> ydbSubmitService = new YdbTimeoutSubmitService<Object>(
						pool);
				Set<Future<Object>> pendings = new HashSet<Future<Object>>();

				// A new epoch number is taken for each index call. The counters for it and for the
				// epoch before it go to waitpendingSegments, here with a null result list. Each
				// submitted callable is wrapped in a SegmentCallCounter that holds the current
				// counter.
				long callCount = SegmentCallCounter.advanceEpoch();
				AtomicLong callCountCounter = SegmentCallCounter
						.counterFor(callCount);
				AtomicLong previousCallCountCounter = SegmentCallCounter
						.counterFor(callCount - 1);
				for (final YdbLeafReader eachLeafReader : readers) {

					// 0. check pending thread
					ydbSubmitService.waitpendingSegments(null, pendings,
							UniqConfig.INSTANCE()
									.getInvertThreadsPerSegments(),// segment threads
							UniqConfig.INSTANCE()
									.getInvertThreadsPerSegmentsMax(),// segments max
							callCountCounter,// call counts
							previousCallCountCounter // previous call counts
					);

					// 1. sub task call
					LocalExportCallable sub_task = new LocalExportCallable(
							eachLeafReader,
							maxRows, totalDocs,
							params,
							schema, readers, queryList,
							shardKey, indexPath,
							startTime, output, errors);

					// 1.2 submit to pool
					int timeout = 7200;
					pendings.add(ydbSubmitService.submitydb("ya100localexportcallindex@"
									+ indexPath, timeout,
							new SegmentCallCounter(callCountCounter, sub_task)));
				}

				// Drains every future: values are discarded and a failed get() is only logged, so
				// the export still goes on to finish().
				while (pendings.size() > 0) {

					try {
						Future<Object> eachResult = ydbSubmitService.take();
						pendings.remove(eachResult);
						Object eachResultMap = eachResult.get();
						if (eachResultMap == null) {
							continue;
						}
					} catch (Throwable e) {
						logger.error("pending err:", e);
					}

				}
			} finally {
				// Returns the pool even when submitting or waiting throws.
				ThreadPools.setIndexPoolShared(pool);
			}
			// Called once, after all segment futures are drained, so the writer finishes only
			// after every segment task has completed; a failure here is also queued and rethrown.
			this.output.finish();

			long taken = System.currentTimeMillis() - start;
			logger.info("ya100 local export_timetaken=" + taken + ","
					+ indexPath + "," + params.toString());
		} catch (Throwable e) {
			// The error goes both to the shared queue, for whoever gathers errors, and up as the
			// wrapped exception.
			this.errors.offer(e);
			logger.error("ya100 local export_timetaken=,"
					+ indexPath + "," + params.toString(), e);
			throw new Exception(e);
		}
		return new Object();
	}
}
