package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import org.apache.solr.core.SolrCoreCache;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.fs.Path;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage-1 shard filter: a shard whose index folder was never written holds no rows, so no task is
 * submitted for it. A failed check does not skip.
 */
public class ShardSkipChecker {
	static Logger logger = LoggerFactory.getLogger("zalsaza.ShardSkipChecker");
	final SolrCoreCache cache;
	final SolrParams params;
	final IndexSchema schema;

	public ShardSkipChecker(SolrCoreCache cache, SolrParams params, IndexSchema schema) {
		this.cache = cache;
		this.params = params;
		this.schema = schema;
	}

	public void check(String indexData, AtomicBoolean needSkip) {
		try {
			needSkip.set(!HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache()).exists(new Path(indexData)));
		} catch (Throwable e) {
			logger.error("check " + indexData, e);
			needSkip.set(false);
		}
	}
}
