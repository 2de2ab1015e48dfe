/*
 * One call in every N does any work, with the same configured interval as SqlDataCleaner but a
 * counter of its own. That call deletes files in the upload folder older than the configured age,
 * logging any failure instead of throwing it.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Every ydb.sql.log.clean.check.interview-th heartbeat pass, deletes the uploaded SQL files older
 * than ydb.sql.log.clean.ts.
 */
public class SqlDirCleaner {
	static Logger LOG = Logger.getLogger("zalsaza.SqlDirCleaner");
	static AtomicLong passes = new AtomicLong(0);

	public static void clean() {
		// With an interval of zero or one, Math.max makes every call do the work.
		if (passes.incrementAndGet() % Math.max(1, UniqConfig.INSTANCE().SQLFileCleanTsCheckInterview()) != 0) {
			return;
		}
		try {
			FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
			HadoopUtil.cleanHistoryFile(fs, new Path(UniqConfig.INSTANCE().FileUploadPath()), UniqConfig.INSTANCE().SQLFileCleanTs(), ".*");
		} catch (Throwable e) {
			LOG.error("clean", e);
		}
	}
}
