/*
 * Runs as one task per segment. It searches the segment with a row cap scaled to the segment's
 * share of all documents, then narrows the hits with DocSetFilters, and passes the set to
 * GroupByTopN along with the timing values. Any throwable is first offered to the shared errors
 * queue, then logged, then wrapped and rethrown.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;

/**
 * Stage-1 group-by of one segment: filters its documents (the segment's share of the row limit,
 * at least 1000) and groups them with GroupByTopN. Failures go to errors and are rethrown.
 */
public class GroupbyShardWorker implements Callable<Object> {
	final LinkedBlockingQueue<Throwable> errors;
	final int docLimit;
	final IndexSchema schema;
	final long totalDocs;
	final SolrParams params;
	final QueryList queryList;
	final YdbLeafReader reader;
	final long startTime;
	final long setupTime;
	final String key;
	final String indexName;

	public GroupbyShardWorker(LinkedBlockingQueue<Throwable> errors, int docLimit, IndexSchema schema, long totalDocs,
			SolrParams params, QueryList queryList, YdbLeafReader reader, long startTime, long setupTime,
			String key, String indexName) {
		this.errors = errors;
		this.docLimit = docLimit;
		this.schema = schema;
		this.totalDocs = totalDocs;
		this.params = params;
		this.queryList = queryList;
		this.reader = reader;
		this.startTime = startTime;
		this.setupTime = setupTime;
		this.key = key;
		this.indexName = indexName;
	}

	@Override
	public Object call() throws Exception {
		try {
			// The cap is docLimit times the segment's share. With docLimit 100000, numDocs 20000
			// and totalDocs 99999, the cap is 100000 * 20000 / 100000 = 20000; a segment of 500
			// documents would get 500, which is raised to 1000. The +1 keeps the division defined
			// when totalDocs is 0.
			int segmentMaxRows = (int) Math.max(docLimit * (1.0D * reader.contex.reader().numDocs() / (1 + totalDocs)), 1000D);
			DocSet docSet = ParamsUitls.Search(params, schema, segmentMaxRows, reader.parent, queryList, reader,
					reader.contex.reader());
			docSet = DocSetFilters.filter(reader.parent, docSet, reader.contex.reader(), schema, params);
			// When the filter gives no set, this segment returns null and no grouping runs.
			if (docSet == null) {
				return null;
			}
			// The long array holds the start time, the setup time and the moment grouping begins,
			// in that order.
			return GroupByTopN.computeGroupByTopN(reader, params, schema, docSet, key, Utils.getDebugIp() + "," + indexName,
					new long[] { startTime, setupTime, System.currentTimeMillis() });
		} catch (Throwable e) {
			errors.offer(e);
			GroupbyTopNShardQuery.logger.error("GroupbyShardWorker " + indexName, e);
			throw new Exception(e);
		}
	}
}
