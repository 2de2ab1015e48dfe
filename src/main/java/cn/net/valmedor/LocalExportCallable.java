/*
 * Runs an export for one index segment as a Callable task. call passes runLocalExport through
 * LocalExportAdapter to LuceneIndexRetry.runWithRetry. runLocalExport searches the segment,
 * filters the hits, and hands them to ExportGroupby.exportGroupby when facet.cross.fl is set, or
 * to TopNQuery.export otherwise, with both writing to the given writer. Failures are queued on
 * errors, logged, and rethrown wrapped in an Exception.
 */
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

public class LocalExportCallable implements Callable<Object>{
	public static Logger logger = LoggerFactory.getLogger("zalsaza.Ya100LocalExportCallSegments");			
	YdbLeafReader reader;
	int returnRows;
	long total;
	SolrParams params;
	IndexSchema schema;
	YdbLeafReader[] readers;
	QueryList queryList;
	String tag;
	String taskId;
	long startTime;
	ExportWriter writer;
	LinkedBlockingQueue<Throwable> errors;
	public LocalExportCallable(YdbLeafReader reader,int returnRows,long total,SolrParams params,IndexSchema schema,YdbLeafReader[] readers,QueryList queryList,String tag,String taskId,long startTime,ExportWriter writer,LinkedBlockingQueue<Throwable> errors){
		this.reader=reader;
		this.returnRows=returnRows;
		this.total=total;
		this.params=params;
		this.schema=schema;
		this.readers=readers;
		this.queryList=queryList;
		this.tag=tag;
		this.taskId=taskId;
		this.startTime=startTime;
		this.writer=writer;
		this.errors=errors;
	}
	public Object runLocalExport() {
		int num=reader.contex.reader().numDocs();
	    // Scales returnRows by this segment's share of all documents, with a floor of 1000. For
	    // example, num 5000, total 99999 and returnRows 100000 give k 0.05 and maxReturn 5000,
	    // while returnRows 10000 gives 500, which is raised to 1000. The +1 keeps the divisor
	    // nonzero when total is 0.
	    double k=1.0*num/(total+1);
	    int maxReturn=(int) Math.max(returnRows * k, 1000);
		if (logger.isDebugEnabled()) {
			logger.info("ya100 local maxReturn  number:" + maxReturn + ","
				+ "total:" + total + "," + "num:" + num + ","
					+ "length:" + readers.length + "," + "returnrows"
					+ returnRows + "," + "returnrows" + returnRows);
		}
		DocSet set = ParamsUitls.Search(params,schema,maxReturn,reader.parent,queryList,reader,reader.contex.reader());
		DocSet set2=DocSetFilters.filter(reader.parent, set,reader.contex.reader(), schema,params);
		// A null set means there is nothing to export, so only a debug line is logged.
		if(set2!=null){
			String[] facet_fl = params.getParams("facet.cross.fl");
			if(facet_fl!=null&&facet_fl.length>0){
				ExportGroupby.exportGroupby(writer,reader,params,schema,set2,tag,Utils.getDebugIp()+","+taskId,new long[]{startTime,System.currentTimeMillis()});
			}else{					
			    TopNQuery topnc=new TopNQuery();
				topnc.export(writer,reader,params,schema,set2,tag,Utils.getDebugIp()+","+taskId,new long[]{startTime,System.currentTimeMillis()});
			}
		}else{
			if (logger.isDebugEnabled()) {
			  logger.info("ya100 local export_result docset is null"+taskId+"@"+reader.toString());
			}
		}
		// The returned Object carries no data, because the exported rows leave through the writer.
		return new Object();
	}
	@Override
	@SneakyThrows
	public Object call() {
		try {
			return LuceneIndexRetry.runWithRetry(new LocalExportAdapter(this), this.getClass().getName());
		} catch (Throwable e) {
	    	// Catches every Throwable, including Errors, so each failure lands in the shared queue
	    	// before the rethrow.
	    	errors.offer(e);
	        logger.error("ya100 local export_timetaken=,"+taskId+","+params.toString(),e);
	        throw new Exception(e);
		}
	}
}
