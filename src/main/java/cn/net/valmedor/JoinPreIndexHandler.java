package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;

import java.util.HashMap;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;

/**
 * join.pre.index: before a join is split up, tells how the table's documents lie on this worker,
 * as shard index path -> live document count, for every requested partition that exists here.
 */
public class JoinPreIndexHandler {

	public static HashMap<String, Long> handle(SolrParams params) {
		String tablename = params.get("ydb.tablename");
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(tablename, YdbUniqPartions.getPartions(params)));
		SolrCoreCache cache = SolrCoreCache.INSTANCE();
		HashMap<String, Long> counts = new HashMap<String, Long>();
		for (String partition : YdbUniqPartions.getPartions(params)) {
			if (!YdbApi.checkPartition(PartitionPath.partitionPath(tablename, partition), false)) {
				continue;
			}
			for (Integer shard : WorkerRegistry.getWorkerIds()) {
				String indexPath = PartitionPath.shardPath(tablename, partition, shard);
				long docs = 0;
				for (YdbLeafReader leaf : YdbLeafReader.ydbReder(cache.getIndexSearch(indexPath, schema, true), indexPath, false)) {
					docs += leaf.contex.reader().numDocs();
				}
				counts.put(indexPath, docs);
			}
		}
		return counts;
	}
}
