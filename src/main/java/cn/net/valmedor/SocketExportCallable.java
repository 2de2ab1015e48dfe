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
 * Exports one index segment, running the search and export directly in call without a retry
 * wrapper. It filters the hits and sends them to ExportGroupby.exportGroupby when facet.cross.fl
 * is set, or to TopNQuery.export otherwise, with rows going to the writer. It returns a map whose
 * "count" holds the segment's document count and whose "list" is empty. Failures are queued on
 * errors, logged, and rethrown.
 */
public class SocketExportCallable implements Callable<Object>{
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
	public SocketExportCallable(YdbLeafReader reader,int returnRows,long total,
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
	@Override
	@SneakyThrows
	public Object call() {
		try {
			TopNRecordCount topCount=new TopNRecordCount();
			// The count is the segment's numDocs, taken before the search, so it reports the
			// segment's size rather than the number of matched or exported rows.
			int num=reader.contex.reader().numDocs();
			topCount.addCount(num);
		    // maxReturn is the segment's share of returnRows, with a floor of 1000. For example,
		    // num 100, total 999 and returnRows 5000 give 500, which is raised to 1000.
		    double k=1.0*num/(total+1);
		    int maxReturn=(int) Math.max(returnRows * k, 1000);
			if (logger.isDebugEnabled()) {
				logger.info("maxReturn number:" + maxReturn + ","
						+ "total:" + total + "," + "num:" + num + ","
						+ "length:" + readers.length + "," + "returnrows"
						+ returnRows + "," + "returnrows" + shardNum);
			}
			DocSet set = ParamsUitls.Search(params,schema,maxReturn,reader.parent,queryList,reader,reader.contex.reader());
			DocSet set2=DocSetFilters.filter(reader.parent, set,reader.contex.reader(), schema,params);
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
					logger.info("export_result docset is null"+taskId+"@"+reader.toString());
				}
			}
			// "list" stays empty because the rows have already been streamed through the writer.
			HashMap<String,Object> result=new HashMap<String,Object>();
			result.put("count", topCount.toObjects());
			result.put("list", new Object[]{});		
			return result;
		} catch (Throwable e) {
	    	// Every Throwable is queued first, then logged with the task id and parameters, then
	    	// rethrown wrapped in an Exception.
	    	errors.offer(e);
	        logger.error("ya100 socket export_timetaken=,"+taskId+","+params.toString(),e);
	        throw new Exception(e);
		}
	}
}
