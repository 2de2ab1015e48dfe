/*
 * Hive input format that reads table data through executors. getSplits prepares the topology,
 * assigns a global id and lets ExecutorStats compute the splits. getRecordReader reads in-process
 * when a split was made for this exact executor process, and over a socket otherwise. Failures
 * while building splits or readers are sent to the heartbeat warning reporter and rethrown as
 * IOException.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.ExecutorStats;
import cn.net.valmedor.HiveInputSplit;
import cn.net.valmedor.InitInputFormat;
import cn.net.valmedor.LocalRecordReader;
import cn.net.valmedor.SocketRecordReader;
import cn.net.valmedor.SqlParser;

import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class YdbMapHiveTableInputFormat implements
		InputFormat<LongWritable, Ya100WriteableBase> {
	private static Logger LOG = Logger
			.getLogger("zalsaza.YdbMapHiveTableInputFormat");

	@Override
	public RecordReader<LongWritable, Ya100WriteableBase> getRecordReader(
			InputSplit split, JobConf job, Reporter reporter)
			throws IOException {
		// Runs before the split is cast or inspected, so it applies to both the local and the
		// socket path.
		InitInputFormat.initRecordReader(split, job, reporter);
		// With socket debug on, even splits that belong to this process go through the socket
		// reader.
		boolean ya100SocketDebug = UniqConfig.INSTANCE().ya100SocketDebug();
		HiveInputSplit hiveSplit = (HiveInputSplit) split;
		// read locally only when the split belongs to this very executor process
		if (!ya100SocketDebug
				&& hiveSplit.executorId.equals(Ya100HiveTableInputFormat
						.executorId())
				&& hiveSplit.pid.equals(YdbWorkInfo.pid())
				&& hiveSplit.hostname.equals(YdbWorkInfo.hostname())
				&& hiveSplit.localIp.equals(YdbWorkInfo.localIp())) {
			LOG.info("ydb local Ya100FileRecordReader:" + split);
			try {
				// All four identity fields must match; a split from another executor on the same
				// host, or one with a different pid, takes the socket branch.
				return new LocalRecordReader(hiveSplit);
			} catch (Throwable t) {
				LOG.info("ydb error " + split, t);
				HeartBeatRunTimeSqlWarnExceptions.reportException(
						"YdbMapLocalRecordReader", t);
				// Any Throwable, Errors included, is wrapped so the method keeps its declared
				// IOException signature.
				throw new IOException(t);
			}
		} else {
			LOG.info("ydb socket Ya100RecordReader:" + split);
			try {
				return new SocketRecordReader(hiveSplit);
			} catch (Throwable t) {
				LOG.info("ydb local error " + split, t);
				HeartBeatRunTimeSqlWarnExceptions.reportException(
						"YdbMapSocketRecordReader", t);
				throw new IOException(t);
			}
		}

	}

	@Override
	public InputSplit[] getSplits(JobConf job, int numSplits)
			throws IOException {
		// Both setup calls run before computeSplits and outside the try, so their failures
		// propagate unchanged and are not sent to the heartbeat reporter.
		InitInputFormat.initTopology(job, numSplits);
		SqlParser.assignGlobalId(job);
		try {
			return ExecutorStats.computeSplits(job, numSplits);
		} catch (Throwable t) {
			HeartBeatRunTimeSqlWarnExceptions.reportException("getSplits", t);
			throw new IOException(t);
		}
	}

}
