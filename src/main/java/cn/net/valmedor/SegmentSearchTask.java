/*
 * Searches one segment for a shard's stage-two group-by top-N work, filters the hits and computes
 * that segment's partial result, using the query settings held by the parent ShardSubResultTask.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.concurrent.Callable;

import org.apache.solr.search.DocSet;

class SegmentSearchTask implements Callable<Object> {
	final long totalDocs;
	final int docLimit;
	final YdbLeafReader reader;
	final ShardSubResultTask parent;

	SegmentSearchTask(ShardSubResultTask parent, int docLimit,
			YdbLeafReader reader, long totalDocs) {
		this.parent = parent;
		this.docLimit = docLimit;
		this.reader = reader;
		this.totalDocs = totalDocs;
	}

	public Object call() throws Exception {
		try {
			// the segment's share of the row limit, at least 1000
			int segmentMaxRows = (int) Math.max(docLimit
					* (1.0D * reader.contex.reader().numDocs() / ((1 + totalDocs))),
					1000D);
			// With docLimit 10000, a 30000-doc segment in a 99999-doc shard gets 10000 * 30000 /
			// 100000 = 3000 rows; a 2000-doc segment would get 200, which is raised to 1000. The
			// +1 keeps the ratio finite for an empty shard.
			DocSet docSet = ParamsUitls.Search(parent.params, parent.schema,
					segmentMaxRows, reader.parent, parent.queryList, reader,
					reader.contex.reader());

			docSet = DocSetFilters.filter(reader.parent,
					docSet, reader.contex.reader(), parent.schema, parent.params);

			if (docSet != null) {
				return GroupByTopN.computeGroupByTopN(reader, parent.params, parent.schema,
						docSet, parent.partitionKey,
						Utils.getDebugIp() + "," + parent.indexName,
						new long[] { parent.startTime,
								System.currentTimeMillis() });
			} else {
				GroupbyTopNShardQuery.logger.info("stage_2_result docset is null"
						+ parent.indexName + "@" + (reader).toString());
				// A null result is skipped by ShardSubResultTask when it merges.
				return null;
			}
		} catch (Throwable e) {
			parent.errors.offer(e);
			GroupbyTopNShardQuery.logger.error(
					"exception",
					e);
			throw new Exception(e);
		}

	}

}
