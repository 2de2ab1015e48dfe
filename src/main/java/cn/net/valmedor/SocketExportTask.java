package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports one index segment, with the same search and export as SocketExportCallable. Here the
 * work sits in runSocketExport and is reached through SocketExportAdapter and
 * LuceneIndexRetry.runWithRetry. It filters the hits and sends them to ExportGroupby.exportGroupby
 * when facet.cross.fl is set, or to TopNQuery.export otherwise. It returns a map with the
 * segment's document count under "count" and an empty "list". Failures are queued, logged and
 * rethrown.
 */
public class SocketExportTask implements Callable<Object>{
	public static Logger logger = LoggerFactory.getLogger("zalsaza.Ya100SocketExportCallSegments");	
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
	ExportWriter writer;
	long startTime;
	LinkedBlockingQueue<Throwable> errors;
	public SocketExportTask(YdbLeafReader reader,int returnRows,long total,
			YdbLeafReader[] readers,int shardNum,IndexSchema schema,SolrParams params,
			String tag,String taskId,QueryList queryList,ExportWriter writer,long startTime,LinkedBlockingQueue<Throwable> errors){
			this.reader=reader;
			this.returnRows=returnRows;
			this.total=total;
			this.readers=readers;
			this.shardNum=shardNum;
			this.schema=schema;
			this.params=params;
			this.tag=tag;
			this.taskId=taskId;
			this.queryList=queryList;
			this.writer=writer;
			this.startTime=startTime;
			this.errors=errors;
	}
	/**
	 * Searches with a maxReturn scaled to the segment's share of total, with a floor of 1000. For
	 * example, num 3000, total 29999 and returnRows 50000 give 5000.
	 */
	public Object runSocketExport() {
		int num=reader.contex.reader().numDocs();
	    double k=1.0*num/(total+1);
	    int maxReturn=(int) Math.max(returnRows * k, 1000);
		if (logger.isDebugEnabled()) {
			logger.info("maxReturn number:" + maxReturn + ","+ "total:" + total + "," + "num:" + num + "," + "length:" + readers.length + "," + "returnrows"+ returnRows + "," + "returnrows" + shardNum);
		}
		DocSet set = ParamsUitls.Search(params,schema,maxReturn,reader.parent,queryList,reader,reader.contex.reader());
		DocSet set2=DocSetFilters.filter(reader.parent, set,reader.contex.reader(), schema,params);
		// A null filtered set skips the export but still returns the count map below.
		if(set2!=null){
			String[] facet_fl = params.getParams("facet.cross.fl");
			if(facet_fl!=null&&facet_fl.length>0){
				ExportGroupby.exportGroupby(writer,reader,params,schema,set2,tag,Utils.getDebugIp()+","+taskId,new long[]{startTime,System.currentTimeMillis()});
			}else {
				TopNQuery topnc=new TopNQuery();
				topnc.export(writer,reader,params,schema,set2,tag,Utils.getDebugIp()+","+taskId,new long[]{startTime,System.currentTimeMillis()});
			}
		}else{
			if (logger.isDebugEnabled()) {
				logger.info("ya100 socket export_result docset is null"+taskId+"@"+reader.toString());
			}
		}
		// The count map is built after the export but still holds numDocs, so it is the same
		// whether or not anything matched.
		TopNRecordCount topCount=new TopNRecordCount();
		topCount.addCount(num);
		HashMap<String,Object> result=new HashMap<String,Object>();
		result.put("count", topCount.toObjects());
		result.put("list", new Object[]{});
		return result;
	}
	@Override
	@SneakyThrows
	public Object call() {
		try {
			// runWithRetry runs the export once; it does not run it again.
			return LuceneIndexRetry.runWithRetry(new SocketExportAdapter(this), this.getClass().getName());
		} catch (Throwable e) {
	    	// Queues the failure, logs it with the task id and parameters, then rethrows it
	    	// wrapped in an Exception.
	    	errors.offer(e);
	        logger.error("ya100 socket export_timetaken=,"+taskId+","+params.toString(),e);
	        throw new Exception(e);
		}
	}
}
