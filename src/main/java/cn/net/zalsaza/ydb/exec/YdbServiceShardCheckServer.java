/*
 * Periodically verifies that every executor slot has load and a reported work item, and can end
 * the process after repeated failures. ShardCheck queues check on a lazily created two-thread
 * pool. check runs at most once per 20 minutes, retries IsSqlException up to 30 times a minute
 * apart, and records the result in the shared consecutive-failure counter shardLive.
 */
package cn.net.zalsaza.ydb.exec;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.DownloadServlet;
import cn.net.valmedor.ExecutorIndexer;
import cn.net.valmedor.ExecutorStats;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class YdbServiceShardCheckServer {

	static Logger LOG = Logger.getLogger("zalsaza.YdbServiceCheckServer");

	private static ShardCheckInfo shardLive = new ShardCheckInfo();
	private static AtomicLong lastCheckTS = new AtomicLong(0);
	private static Object checkLock = new Object();
	private static Object lastCheckLock = new Object();
	private static AutoShutdownPool POOL = null;

	public synchronized static AutoShutdownPool getPool() {
		if (POOL != null) {
			return POOL;
		} else {
			POOL = NamedThreadPool.createWithNameLow_PoolFix(2, "YdbServiceShardCheckServer");
			return POOL;
		}
	}

	public static void ShardCheck() {
		getPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.currentThread().setName("YdbServiceShardCheck");
					check();
				} catch (Throwable e) {
					LOG.error("ShardCheck failed", e);
				} finally {
					Thread.currentThread().setName("Idle");
				}
			}
		});
	}

	/**
	 * Executor indexes run from 1 to ExecutorStats.count(). An index fails when its load is not
	 * positive or when no work info has that indexId, and its number plus a space is appended to
	 * cus. For example, with a count of 3 and loadOf(2) equal to 0, cus becomes "2 " and true is
	 * returned. A count of 0 passes.
	 */
	static boolean IsSqlException(StringBuffer cus) {
		HashMap<Integer, YdbWorkInfo> infos = new HashMap<Integer, YdbWorkInfo>();

		int kexecutor = ExecutorStats.count();
		List<YdbWorkInfo> lists = DownloadServlet.workInfos();
		if (lists != null) {
			// Null entries are skipped; if two entries share an indexId, the later one is kept.
			for (YdbWorkInfo i : lists) {
				if (i != null) {
					infos.put(i.indexId, i);
				}
			}
		}

		boolean exception = false;
		for (int i = 1; i <= kexecutor; i++) {
			if (ExecutorIndexer.loadOf(i) > 0l) {
				if (infos.containsKey(i) == false) {
					exception = true;
					cus.append(i).append(" ");
				}
			} else {
				exception = true;
				cus.append(i).append(" ");
			}
		}
		return exception;
	}

	/** Counts one check result; true once more than 4 checks in a row failed. */
	static boolean countCheck(boolean die) {
		// 清理策略
		if (die) {
			shardLive.incOne();
			LOG.error(" servicecheck shard incOne  " + shardLive.get());
		} else {
			LOG.info(" servicecheck shard clear  " + shardLive.get());
			shardLive.clear();
		}
		return shardLive.get() > 4;
	}

	@SneakyThrows
	static void check() {
		synchronized (lastCheckLock) {
			if (System.currentTimeMillis() - lastCheckTS.get() < 20 * 60 * 1000) {
				return;
			} else {
				lastCheckTS.set(System.currentTimeMillis());
			}
		}
		synchronized (checkLock) {
			boolean die = true;
			try {

				// A thrown exception counts as a failed try, the same as a missing shard. The
				// one-minute sleep follows every failed try, including the last, so a failing
				// check takes about 30 minutes.
				for (int i = 0; i < 30; i++) {
					StringBuffer cus = new StringBuffer();
					try {
						if (IsSqlException(cus) == false) {
							die = false;
							break;
						}
					} catch (Throwable e) {
						LOG.error("IsSqlException", e);
					} finally {
						LOG.info("servicecheck shard " + i + " exception  " + shardLive.get() + "," + cus.toString());
					}
					Thread.sleep(60000);// 1分钟后重新检查
				}

				// Exiting needs more than 4 failed checks in a row, that is 5, and happens only
				// when the configuration enables it.
				if (countCheck(die)) {
					LOG.error(" servicecheck shard exit  " + shardLive.get());
					if (UniqConfig.INSTANCE().isCheckShardMiss()) {
						System.exit(0);
					}
				}

			} finally {
				lastCheckTS.set(System.currentTimeMillis());// 记录校验时间
			}
		}
	}

}
