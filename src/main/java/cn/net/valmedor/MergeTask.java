/*
 * Merges a set of source index directories into one target directory as a timed, named task for
 * the shared merge pool. merge adds each non-empty source through AddIndexesTask, commits,
 * force-merges to one segment, applies the schema's delete term and commits again. It then records
 * the newest source txid on the target and warms a reader with the schema's warm queries. Sizes
 * and doc counts gathered while adding feed timetout and describe. resultRef exposes the stats
 * object from the start, while finished turns true only after every step succeeds.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbDocSetCollectorNonFilter;
import cn.net.zalsaza.ydb.core.util.YdbDocSetCollectorNonFilter.OverException;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService.CallableWithName;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.QueryUtils;

public class MergeTask implements CallableWithName {
	/**
	 * Timeout weights per GiB of source files and per million source docs, used by timetout.
	 */
	int timeoutPerGb = UniqConfig.INSTANCE().LuceneMergerTimeoutPerGb();
	int timeoutPer100w = UniqConfig.INSTANCE().LuceneMergerTimeoutPer100w();
	/**
	 * These grow while sources are added, so timetout and describe report larger values as the
	 * merge proceeds.
	 */
	AtomicLong  totalSize = new AtomicLong(0);
	AtomicLong  totalDocs = new AtomicLong(0);
	AtomicBoolean finished;
	AtomicReference<MergeStats> resultRef;
	int level = 0;
	String taskName = "";

	BlockFileRef timeWindow;
	Exception cause;
	IndexSchema schema;
	Collection<DirectoryInfo> directories;
	DirectoryInfo directory;
	IndexWriterConfig writerConfig;
	AtomicLong startTs = new AtomicLong(-1);

	public MergeTask(
			Exception cause,
			BlockFileRef timeWindow,
			IndexSchema schema,

			Collection<DirectoryInfo> directories,
			DirectoryInfo directory,
			IndexWriterConfig writerConfig,
			AtomicBoolean finished,
			AtomicReference<MergeStats> resultRef,
			int level,
			String taskName
			)
	{
		this.cause = cause;
		this.timeWindow = timeWindow;
		this.schema = schema;
		this.directories = directories;
		this.directory = directory;
		this.writerConfig = writerConfig;
		this.finished = finished;
		this.resultRef = resultRef;
		this.level = level;
		this.taskName = taskName+"_" + level;

	}
	@Override
	public long getStartTs() {
		if(this.startTs.get() > 0)
		{
			return this.startTs.get();
		}
		return MillisecondClock.CLOCK.now();

	}

	@SneakyThrows
	public MergeStats merge() {
		this.startTs.set(MillisecondClock.CLOCK.now());
		MergerLog.logger.info("merger begin :"+taskName+":"+describe());
		MergeStats stats = new MergeStats();
		// Published before any work, so a caller holding resultRef can read partial counts even if
		// the merge fails or stalls.
		resultRef.set(stats);
		long begin = MillisecondClock.CLOCK.now();
		IndexWriter writer = null;
		try
		{
			MergeScheduler ms = writerConfig.getMergeScheduler();
			// Clearing first keeps an error left by an earlier merge from failing this one.
			if(ms != null && ms instanceof ErrorCapturingMergeScheduler)
			{
				ErrorCapturingMergeScheduler scheduler = (ErrorCapturingMergeScheduler)ms;
				scheduler.clearError();
			}
			writer = new IndexWriter(directory.getDirectory(), writerConfig);
			StringBuffer log = new StringBuffer();
			// al counts every source, null ones included, and serves as the position label in log.
			AtomicLong al = new AtomicLong(0);
			// The window is shifted back by mergerOffset and floored at 1, e.g. 10 with offset 3
			// gives 7, and 2 with offset 3 gives 1.
			BlockFileRef appendWindow = new BlockFileRef(Math.max(this.timeWindow.getValue() - ScheduleTaskListQueue.mergerOffset,1));
			int validDirCount = 0;
			boolean isFileMerger = false;
			for (DirectoryInfo d : directories) {
				al.incrementAndGet();

				if(d != null)
				{
					// Any non-null source stored other than in ram or buffer makes this a file
					// merge.
					if(!StorageType.ram.equals(d.storageType))
					{
						if(!StorageType.buffer.equals(d.storageType))
						{
							isFileMerger = true;
						}
					}

					int[] stat = null;
					// stat[0] is used as the live document count and stat[1] as the max count.
					stat = SegmentStats.collectStats(d.getDirectory());

					this.totalSize.addAndGet(d.getTotalFileLength());
					if (stat[1] > 0)
					{
						stats.maxCount += stat[1];
					}
					// Only sources with documents are added. They alone count as valid and set
					// latestTs to the largest txid seen.
					if (stat[0] > 0) {
						validDirCount++;
						stats.numDocs += stat[0];
						this.totalDocs.addAndGet(stat[0]);
						stats.latestTs = (Math.max(stats.latestTs,d.getTxid()));

						try {
							LuceneIndexRetry.runWithRetry(new AddIndexesTask(this, d, appendWindow, log, al, writer), this.taskName+":"+describe());

						} catch (java.lang.IllegalArgumentException e) {
							MergerLog.logger
									.error("####addIndexesr####:"+this.taskName+":"+describe(), e);
							HeartBeatRunTimeExceptions.reportException("addIndexes", e);
						}
					}

				}
			}
			MergerLog.logger.info("scheduletask changepri:"+log.toString()+" "+describe());
			StringBuffer sb = new StringBuffer();
			sb.append("mlist_size:"+directories.size()).append(",dircount:"+validDirCount+",isFileMerger:"+isFileMerger);
			// With fewer than two useful sources in a file merge, a document built from the schema
			// is added before committing, and the case is reported as empty.
			if(validDirCount<2 && isFileMerger)
			{
				StringBuffer sb2 = new StringBuffer();
				sb2.append(" appendnumberDoc:num=").append(stats.numDocs).append("@max=").append(stats.maxCount);
				sb2.append(",dircount:"+validDirCount+"@"+directories.size()+",isFileMerger:"+isFileMerger+",lastnumDocs:"+writer.numDocs()+","+describe());

				MergerLog.logger.info("lucene_merger_empty:"+sb2.toString(),cause);
				HeartBeatRunTimeSqlWarnExceptions.reportException("lucene_merger_empty", sb2.toString());
				sb.append(",appendempty ");
				writer.addDocument(SchemaHelper.buildEmptyDocument(schema));
			}
			else if(this.totalSize.get() < 1000 && this.totalDocs.get() > 100)
			{
				this.totalSize.set(1024*1024*1024L);
				StringBuffer sb2 = new StringBuffer();
				sb2.append(" appendnumberDoc:").append(stats.numDocs).append("@max=").append(stats.maxCount);
				sb2.append(",dircount:"+validDirCount+",lastnumDocs:"+writer.numDocs()+","+describe());
				MergerLog.logger.info("lucene_merger_toosmall:"+sb2.toString());
				HeartBeatRunTimeSqlWarnExceptions.reportException("lucene_merger_toosmall", sb2.toString());
				sb.append(",filesize exception ");

				MergerLog.logger.error("merger filesize exception:"+this.taskName+":"+describe(),new Exception(" filesize exception"));
			}
			long m1 = MillisecondClock.CLOCK.now();
			sb.append(",c1:").append(m1-begin);
			writer.commit();
			// maxDoc and numDocs are captured after the first commit and again after
			// forceMerge(1), so they can be compared with the final counts.
			int mergemaxDoc = writer.maxDoc();
			int mergenumDocs = writer.numDocs();
			long m2 = MillisecondClock.CLOCK.now();
			sb.append(",c2:").append(m2-m1);
			writer.forceMerge(1);
			int mergemaxDoc2 = writer.maxDoc();
			int mergenumDocs2 = writer.numDocs();
			long m3 = MillisecondClock.CLOCK.now();
			sb.append(",c3:").append(m3-m2);
			writer.deleteDocuments(SchemaHelper.buildDeleteTerm(schema));
			long m4 = MillisecondClock.CLOCK.now();
			sb.append(",c4:").append(m4-m3);
			writer.commit();
			long m5 = MillisecondClock.CLOCK.now();
			sb.append(",c5:").append(m5-m4);
			int maxdoc = writer.maxDoc();
			int numDocs = writer.numDocs();
			writer.close();
			// Cleared so the catch block does not roll back a writer that is already closed.
			writer = null;
			long m6 = MillisecondClock.CLOCK.now();
			sb.append(",c6:").append(m6-m5);
			// The target takes the newest txid among the added sources; if none was added, the
			// value stays -2 from MergeStats.
			directory.updateTxid(stats.latestTs);
			directory.writeTxid();
			if (directory.getDirectory() instanceof BlockDirectoryBase) {
				BlockDirectoryBase bb = (BlockDirectoryBase) directory.getDirectory();
				bb.clearCache();
			}
			long m7 = MillisecondClock.CLOCK.now();
			sb.append(",c7").append(",ts:").append(m7-m6);

			// true when the final maxDoc differs from either earlier one, e.g. 500, 500 then 499.
			String hasDelete = (maxdoc != mergemaxDoc || maxdoc!=mergemaxDoc2)?"true":"false";
			MergerLog.logger.info("lucene_merger hasDelete:"+hasDelete+",maxdoc:"+maxdoc+"@"+mergemaxDoc+"@"+mergemaxDoc2
					+",numDocs:"+numDocs+"@"+mergenumDocs+"@"+mergenumDocs2+","+sb.toString()+","+describe());

			// A background merge failure is raised only here, after the writer is closed. The
			// catch therefore reports it without a rollback, and finished stays false.
			ms = writerConfig.getMergeScheduler();
			if(ms != null && ms instanceof ErrorCapturingMergeScheduler)
			{
				ErrorCapturingMergeScheduler scheduler = (ErrorCapturingMergeScheduler)ms;
				Throwable th = scheduler.takeError();
				if(th != null)
				{
					throw th;
				}
			}
			//after a successful merge, open the reader and run the schema's warm queries
			{
				try
				{
					// The reader comes from the target's writer, not from the merge writer that
					// was just closed.
					AtomReaderWrapper  readerWrapper = this.directory.getWriter().getAtomReader(false);
					if(readerWrapper != null)
					{
						IndexReader ir = readerWrapper.getReader();
						if(ir != null)
						{
							int maxdoccount = ir.maxDoc();
							IndexSearcher s = new IndexSearcher(ir);
							TopDocs t = s.search(new MatchAllDocsQuery(), 10);
							if(t != null)
							{
								MergerLog.logger.info("####merger search.search:"+t.totalHits);
							}
							if(schema != null)
							{
								LinkedHashMap<List<String>,Long> allpairlist = schema.getWarmList();
								if(allpairlist!= null && allpairlist.size() > 0)
								{

									for(Map.Entry<List<String>,Long> entry: allpairlist.entrySet())
									{
										List<String> pairlist = entry.getKey();
										if(pairlist!=null)
										{
											for(String pp : pairlist)
											{
												try
												{
													Query query = QueryList.getQuery(pp, schema);
													Query uq = QueryUtils.makeQueryable(query);
													// The collector is sized from maxdoccount.
													// OverException from it is expected and ignored,
													// while any other per-query failure is logged and
													// the next query runs.
													YdbDocSetCollectorNonFilter  retls = new YdbDocSetCollectorNonFilter(
															256
															,ParamsUitls.maxSmallSizeFix(maxdoccount),maxdoccount);
													s.search(uq,retls);
												}
												catch (OverException e) {

												}
												catch (Throwable e) {
													MergerLog.logger.error("makeQueryable", e);
												}
											}

										}
									}
								}
							}
						}

					}

				}catch(Throwable ee)
				{
					HeartBeatRunTimeWarnExceptions.reportException("getReader", ee);
					MergerLog.logger.error("####merger getReader error##:"+this.taskName+":"+describe(),ee);
					throw ee;
				}
			}

			this.finished.set(true);
			MergerLog.logger.info("merger end:"+this.taskName+":"+describe());
		} catch (Throwable e) {
			// Rollback drops uncommitted changes. A rollback failure is only logged, so the
			// original error still propagates.
			if(writer != null)
			{
				try
				{
					writer.rollback();
				}
				catch (Throwable t)
				{
					MergerLog.logger.error("merger writer rollback:"+this.taskName, t);
				}
			}
			HeartBeatRunTimeExceptions.reportException("LuncenIndexMergerWithTimeout",e);
			stats.error.set(e);
			MergerLog.logger.error("####merger error####:"+this.taskName+":"+describe(),e);
			// Stored in stats for readers of resultRef, then wrapped and thrown through
			// SneakyThrows.
			throw new Exception(e);
		}
		return stats;
	}
	@Override
	public String debugmsg() {
		return "merger submit:"+this.taskName+":"+describe();
	}
	public String describe()
	{
		return "v:"+this.level+",b:"+this.totalSize.get()/(1024*1024)+"mb,cnt:"+this.totalDocs.get()+",ts:"+this.timetout()+","+directory.getName();
	}
	@Override
	public int timetout() {
		// sum is 1+2+...+level, so the multiplier is 1+level(level+1)/2: 1, 2, 4 and 7 for levels
		// 0 to 3.
		int sum = 0;
		for(int i=0;i< this.level;i++)
		{
			sum += i+1;
		}
		// The base is the configured minimum plus the larger of the size and doc estimates. E.g.
		// min 60, 2 GiB at 30 per GiB giving 60, and 1,000,000 docs at 20 giving 20 yield 120;
		// times 4 at level 2 gives 480.
		return (1+sum)*(int)(UniqConfig.INSTANCE().LuceneMergerMinTimeout()+ Math.max((this.totalSize.get()*this.timeoutPerGb)*1.0/(1024*1024*1024), this.totalDocs.get()*this.timeoutPer100w*1.0/(1000000)));
	}
	@Override
	public int warntimetout() {
		return 0;
	}
	@Override
	public Object call() {
		return merge();
	}




}
