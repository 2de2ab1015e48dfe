package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the first top-N step for one index segment as a Callable task. call passes runStage1
 * through SelectTopNStage1Adapter to LuceneIndexRetry.runWithRetry. runStage1 searches and filters
 * the segment and returns TopNQuery.search's result for the hits. Failures are queued on errors,
 * logged, and rethrown wrapped in an Exception.
 */
public class SelectTopNStage1Callable implements Callable<Object>{
	public static Logger logger = LoggerFactory.getLogger("zalsaza.SelectTopNShardStage1CallSegments");	
	YdbLeafReader reader;
	int returnRows;
	long total;
	int shardNum;
	YdbLeafReader[] readers;
	IndexSchema schema;
	SolrParams params;
	String tag;
	String taskId;
	QueryList queryList;	
	long startTime;
	LinkedBlockingQueue<Throwable> errors;
	public SelectTopNStage1Callable(LinkedBlockingQueue<Throwable> errors,YdbLeafReader reader,int returnRows,long total,
			YdbLeafReader[] readers,int shardNum,SolrParams params,IndexSchema schema,QueryList queryList,long startTime,String tag,String taskId){
			this.errors=errors;
			this.reader=reader;
			this.returnRows=returnRows;
			this.total=total;
			this.readers=readers;
			this.shardNum=shardNum;
			this.params=params;
			this.schema=schema;
			this.queryList=queryList;
			this.startTime=startTime;
			this.tag=tag;
			this.taskId=taskId;
	}
	/**
	 * Returns TopNQuery.search's result, or null when filtering yields no set. timetaken covers
	 * only the search and filter steps before the call.
	 */
	public Object runStage1() {
		Object result=null;
		long begin = System.currentTimeMillis();
		int num = reader.contex.reader().numDocs();
		// Same sizing as the export tasks: the segment's share of total scales returnRows, with a
		// floor of 1000. For example, 2000 of 39999 documents and returnRows 40000 give 2000.
		double k = 1.0 * num / (total + 1);
		int maxReturn = (int) Math.max(returnRows * k, 1000);
		if (logger.isDebugEnabled()) {
			logger.info("maxReturn number:" + maxReturn + "," + "total:" + total+ "," + "num:" + num + "," + "length:" + readers.length + ","+ "returnrows" + returnRows + "," + "returnrows" + shardNum);
		}
		DocSet set = ParamsUitls.Search(params,schema,maxReturn,reader.parent,queryList,reader,reader.contex.reader());
		DocSet set2=DocSetFilters.filter(reader.parent, set,reader.contex.reader(), schema,params);
		if (set2 != null) {
			long timetaken=System.currentTimeMillis()-begin;
			TopNQuery topnc = new TopNQuery();
			result=topnc.search(reader,params,schema,set2,tag,Utils.getDebugIp()+","+taskId,new long[]{startTime,System.currentTimeMillis()},timetaken);
		} else {
			if (logger.isDebugEnabled()) {
				logger.info("stage_1_result docset is null" + taskId + "@"+ reader.toString());
			}
		}	
		return result;
	}
	@Override
	@SneakyThrows
	public Object call() {
		try {
			return LuceneIndexRetry.runWithRetry(new SelectTopNStage1Adapter(this), this.getClass().getName());
		} catch (Throwable e) {
			// Queues the failure for the caller before rethrowing, so it is recorded even if the
			// exception itself is not inspected.
			errors.offer(e);
			logger.error("SelectTopNShardCallSegments ", e);
			throw new Exception(e);
		}
	}
}
