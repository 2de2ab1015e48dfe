/*
 * Watches heap headroom in the background and can end the process when memory stays low. GcCheck
 * hands check to a lazily created two-thread pool. check runs at most once per three minutes,
 * samples the free heap percentage for up to five minutes, and feeds the outcome into the shared
 * consecutive-failure counter gcLive.
 */
package cn.net.zalsaza.ydb.exec;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.MemInfo;

import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class YdbServiceGCCheckServer {

	static Logger LOG = Logger.getLogger("zalsaza.YdbServiceCheckServer");

	private static GcLiveInfo gcLive = new GcLiveInfo();

	private static AtomicLong lastCheckTS = new AtomicLong(0);
	private static Object checkLock = new Object();
	private static Object lastCheckLock = new Object();
	private static AutoShutdownPool POOL = null;

	/**
	 * Synchronized so that concurrent callers create the pool only once and then share it.
	 */
	public synchronized static AutoShutdownPool getPool() {
		if (POOL != null) {
			return POOL;
		} else {
			POOL = NamedThreadPool.createWithNameLow_PoolFix(2, "YdbServiceCheckServer");
			return POOL;
		}
	}

	public static void GcCheck() {
		getPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.currentThread().setName("YdbServiceGCCheck");
					check();
				} catch (Throwable e) {
					LOG.error("YdbServiceGCCheck failed", e);
				} finally {
					Thread.currentThread().setName("Idle");
				}
			}
		});
	}

	/** A check fails while less than 5 percent of the heap is free. */
	static boolean isLowMemory(double freePercent) {
		return freePercent < 5;
	}

	/** Counts one check result; true once more than 20 checks in a row failed. */
	static boolean countCheck(boolean die) {
		// 清理策略
		if (die) {
			gcLive.incOne();
			LOG.error(" servicecheck gc incOne  " + gcLive.get() + " free:" + MemInfo.getFreePercent() + ","
					+ MemInfo.getInfo(1048576));
		} else {
			LOG.info(" servicecheck gc clear  " + gcLive.get() + " free:" + MemInfo.getFreePercent() + ","
					+ MemInfo.getInfo(1048576));
			gcLive.clear();
		}
		return gcLive.get() > 20;
	}

	@SneakyThrows
	static void check() {

		synchronized (lastCheckLock) {
			// Claiming the timestamp inside lastCheckLock lets only one caller per 180000 ms
			// window proceed; the others return at once rather than queueing on checkLock.
			if (System.currentTimeMillis() - lastCheckTS.get() < 3 * 60 * 1000) {
				return;
			} else {
				lastCheckTS.set(System.currentTimeMillis());
			}
		}
		synchronized (checkLock) {
			boolean die = true;
			try {

				// Takes up to 60 samples 5 seconds apart, about five minutes in all. One sample at
				// 5 percent free or more clears the failure, while 60 low samples leave die true.
				for (int i = 0; i < 60; i++) {
					LOG.info(" servicecheck gc " + i + "  " + gcLive.get() + " free:" + MemInfo.getFreePercent()
							+ "," + MemInfo.getInfo(1048576));
					if (isLowMemory(MemInfo.getFreePercent())) {
						Thread.sleep(5000);
					} else {
						die = false;
						break;
					}
				}

				// Exiting needs more than 20 failed checks in a row, that is 21, and happens only
				// when the configuration enables it; the exit status is 0.
				if (countCheck(die)) {
					LOG.error(" servicecheck gc oom exit  " + gcLive.get() + " free:" + MemInfo.getFreePercent() + ","
							+ MemInfo.getInfo(1048576));
					if (UniqConfig.INSTANCE().isCheckGcOOM()) {
						System.exit(0);
					}
				}

			} finally {
				// The timestamp is reset after sampling ends, so the next three-minute window
				// counts from when this check finished, not when it began.
				lastCheckTS.set(System.currentTimeMillis());// 记录校验时间
			}
		}
	}

}
