package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;

import org.apache.solr.core.SolrCoreCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run by the SQL heartbeat: each open shard whose rows have stayed in memory longer than
 * ydb.realtime.ram.localflush.secs is synced to disk.
 */
public class AscCommitter {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.AscCommitter");

	public static void commit() throws IOException {
		long maxAge = UniqConfig.INSTANCE().RealTimeLocalFlushSecs() * 1000L;
		for (SchemaWriterSession s : SolrCoreCache.INSTANCE().getOpened()) {
			if (s.needsReopen() || s.isCommitting()) {
				continue;
			}
			long age = s.memoryAge();
			if (age > maxAge) {
				LOG.info("commit " + s.getName() + " age:" + age);
				s.sync();
			}
		}
	}
}
