/*
 * The static counter goes up on each call to clean, and only one call in every N does any work, N
 * being the configured check interval. On that call it matches the partition folders of all system
 * tables under the table base path and deletes those older than the configured age. Failures are
 * logged, not thrown, so the caller's pass goes on.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchema;

/**
 * Every ydb.sql.log.clean.check.interview-th heartbeat pass, deletes the partitions of the system
 * tables (y_system_*) older than ydb.syslog.clean.ts.
 */
public class SqlDataCleaner {
	static Logger LOG = Logger.getLogger("zalsaza.SqlDataCleaner");
	static AtomicLong passes = new AtomicLong(0);

	public static void clean() {
		// Math.max keeps an interval of zero from dividing by zero; with interval 5, calls 5, 10,
		// 15 and so on do the work.
		if (passes.incrementAndGet() % Math.max(1, UniqConfig.INSTANCE().SQLFileCleanTsCheckInterview()) != 0) {
			return;
		}
		try {
			FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
			Path systemPartitions = new Path(UniqConfig.INSTANCE().TableBasePath() + "/" + IndexSchema.SYSTEM_TABLE_PREFIX + "*/*");
			HadoopUtil.cleanGlobFileMatchOne(fs, systemPartitions, UniqConfig.INSTANCE().SQLDataCleanTs(), ".*");
		} catch (Throwable e) {
			LOG.error("clean", e);
		}
	}
}
