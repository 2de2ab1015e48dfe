package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.Ya100HiveTableInputFormat;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbMonitorInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;
import java.net.BindException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Executor-side start, run before the first record reader of a job is made (or by the delayed
 * start, ServerLazyStart): takes the job's settings into UniqConfig, then brings up this
 * executor's worker: its executor index (ExecutorIndexer), the worker socket
 * (WorkerRequestServer, on ydb.taskserver.bind.host from port ydb.taskserver.tryport up,
 * serving shard index-1, the shard its import writes), the
 * worker heartbeat renewed every ydb.ya100.sql.hb.secs, and the import (YdbDataReceiverServer).
 * isReady() tells the delayed start that it has run.
 */
public class RecordReaderInitializer {
	private static Logger LOG = Logger.getLogger("zalsaza.RecordReaderInitializer");
	private static final AtomicBoolean ready = new AtomicBoolean(false);
	static WorkerRequestServer server = null;

	public static synchronized void init(JobConf job) {
		if (ready.get()) {
			return;
		}
		ConfigInitializer.init(job);
		UniqConfig.initByHadoopConf(job);
		try {
			startWorker();
		} catch (IOException e) {
			throw new RuntimeException("worker start", e);
		}
		ready.set(true);
		LOG.info("RecordReaderInitializer ready");
	}

	public static boolean isReady() {
		return ready.get();
	}

	static void startWorker() throws IOException {
		final Integer execId = Ya100HiveTableInputFormat.executorId();
		final int index = ExecutorIndexer.indexOf(execId);
		final String host = UniqConfig.INSTANCE().getString("ydb.taskserver.bind.host", "127.0.0.1");
		for (int i = 0; server == null; i++) {
			try {
				server = WorkerRequestServer.start(host, UniqConfig.SlaveMinPort() + i, index - 1);
			} catch (BindException e) {
				if (i >= 100) {
					throw e;
				}
			}
		}
		final int port = server.getPort();
		UniqConfig.setSlavePort(port);
		final long startTs = System.currentTimeMillis();
		heartbeat(host, port, execId, index, startTs);
		long period = UniqConfig.HeartBeatSec() * 1000L;
		new Timer("ydb_worker_heartbeat", true).schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					ExecutorIndexer.indexOf(execId);
					heartbeat(host, port, execId, index, startTs);
				} catch (Throwable e) {
					LOG.error("worker heartbeat", e);
				}
			}
		}, period, period);
		new YdbDataReceiverServer(index - 1, ExecutorStats.slotCount()).start();
		LOG.info("worker " + host + ":" + port + " execid " + execId + " index " + index);
	}

	/** The worker heartbeat YdbApi and the splits read: this executor's address and identity. */
	static void heartbeat(String host, int port, Integer execId, int index, long startTs) throws IOException {
		YdbWorkInfo info = new YdbWorkInfo(port, WorkerRegistry.localAddress(), execId, index, startTs);
		info.localip = host;
		UniqConfig.getCluster().ydb_work_heartbeat(host + ":" + port, info,
				new YdbMonitorInfo(port, WorkerRegistry.localAddress(), execId, index, startTs));
	}
}
