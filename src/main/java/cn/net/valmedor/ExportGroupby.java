/*
 * Streams grouped aggregate rows for one index segment's matched documents to an ExportWriter.
 * exportGroupby builds one MultiFieldReader over facet.field for the group keys and another over
 * facet.cross.fl for the aggregated columns, then feeds each document's key rows to a consumer
 * that merges them into an ArrayListMap of GroupBucket. Whenever a consumer raises overTop,
 * sendCombined turns the buffered buckets into Aggregators, sendRows writes them, and the map is
 * cleared. After overskipTimes such flushes the loop switches to consumers that get no bucket map.
 * Leftover buckets are flushed at the end, and buildResult returns a summary map carrying a timing
 * debug message.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.utils.ArrayListMap;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

public class ExportGroupby {
	private static Logger logger=Logger.getLogger("zalsaza.ExportGroupby");
	/**
	 * Builds one output row from a single Aggregator, one cell per requested column in column
	 * order. maxString and minString take the numeric extreme and turn it back into a key with the
	 * column's accessor via toKey. Any other aggregate type falls back to value.
	 */
	public static void sendSingleRow(ExportRequestParser exportRequest,Aggregator aggregator,ExportWriter writer,MultiFieldReader reader){
		Object[] sendValues=new Object[exportRequest.columns.length];
		int i=0;
		for(ColumnSpec column:exportRequest.columns){
			switch(column.aggregateType){
				case countall:sendValues[i]=aggregator.countAll();break;
				case count:sendValues[i]=aggregator.count(column.columnIndex, null);break;
				case sum:sendValues[i]=aggregator.sum(column.columnIndex, null);break;
				case max:sendValues[i]=aggregator.max(column.columnIndex, null);break;
				case min:sendValues[i]=aggregator.min(column.columnIndex, null);break;
				case maxString:{
					Number max=aggregator.max(column.columnIndex, null);
					sendValues[i]=reader.accessors[column.columnIndex].toKey(max);
					}break;
				case minString:{
					Number min=aggregator.min(column.columnIndex, null);
					sendValues[i]=reader.accessors[column.columnIndex].toKey(min);
					}break;			
				case avg:sendValues[i]=aggregator.avg(column.columnIndex, null);break;
				
				default:sendValues[i]=aggregator.value(column.columnIndex, (Object)null); 
			}
			i++;
		}
		writer.writeRow(sendValues, exportRequest.joinChar,exportRequest.nullStr);
	}
	
	/**
	 * Applies the same per-column mapping to every Aggregator and writes each row at once. It
	 * differs from sendSingleRow in four cells: countall is sent as a String, min goes through
	 * Utils.FormatToString, and maxString and minString use formatValue with nullStr instead of
	 * toKey.
	 */
	public static void sendRows(ExportRequestParser exportRequest,ArrayList<Aggregator> rows,ExportWriter writer,MultiFieldReader reader){
		for(Aggregator row: rows ){
			Object[] sendValues=new Object[exportRequest.columns.length];
			int i=0;
			for(ColumnSpec column:exportRequest.columns){
				switch(column.aggregateType){
					case countall:sendValues[i]=String.valueOf(row.countAll());break;
					case count:sendValues[i]=row.count(column.columnIndex, null);break;
					case sum:sendValues[i]=row.sum(column.columnIndex, null);break;
					case max:sendValues[i]=row.max(column.columnIndex, null);break;
					case min:sendValues[i]=Utils.FormatToString(row.min(column.columnIndex, null));break;
					case maxString:{
						Number max=row.max(column.columnIndex, null);
						sendValues[i]=reader.accessors[column.columnIndex].formatValue(max, exportRequest.nullStr);
						}break;
					case minString:{
						Number min=row.min(column.columnIndex, null);
						sendValues[i]=reader.accessors[column.columnIndex].formatValue(min, exportRequest.nullStr);
						}break;					
					case avg:sendValues[i]=row.avg(column.columnIndex, null);break;
					default:sendValues[i]=row.value(column.columnIndex, (Object)null); 
				}
				i++;
			}
			writer.writeRow(sendValues, exportRequest.joinChar,exportRequest.nullStr);
		}
		// Rate-limited so that frequent flushes do not flood the log. It reports this batch's size
		// against the writer's running row counter.
		if(LogRateHolder.getInstance().errorRate.allowlog()){
			logger.info("send:"+rows.size()+"\t"+writer.rowCount().get());
		}
	}
	
	/**
	 * RowCollector walks every bucket and builds Aggregators using the group-key reader. The rows
	 * are then written with crossReader, because ColumnSpec.columnIndex indexes the accessors of
	 * the reader that ExportRequestParser was built from (reader2 in exportGroupby).
	 */
	public static void sendCombined(ArrayListMap<GroupBucket> rows,MultiFieldReader reader,MultiFieldReader crossReader,ExportWriter writer,ExportRequestParser exportRequest){
		ArrayList<Aggregator> result=new ArrayList<Aggregator>(rows.size());
		rows.each(new RowCollector(reader,result));
		if(LogRateHolder.getInstance().infoRate.allowlog()){
			logger.info("sendCombine:"+result.size()+"\t"+writer.rowCount().get()+"\t"+rows.size()+"\t"+rows.printDebug());
		}
		ExportGroupby.sendRows(exportRequest,result, writer, crossReader);
	}
	
	public static HashMap<String,Object> exportGroupby(ExportWriter writer,YdbLeafReader reader,SolrParams request,IndexSchema schema, DocSet docSet,String action_parameters,String debugInfo,long[] timeStats){
		long begin=System.currentTimeMillis();
		QueryModeSwitch.recordDocSetSize(docSet.size());	
		// The request can override this row cap; otherwise it comes from UniqConfig. The document
		// loops below check it against the writer's row counter.
		long RESPONSE_MAX_ROW=request.getLong("export.max.return.docset.size", UniqConfig.INSTANCE().YDB_Export_MAX_ROW());
		int facetLimit=request.getInt("ydb.request.groupby.topmaps.maxgroups",UniqConfig.INSTANCE().ShardMaxGroups());
		int singleFieldTermsCnt=request.getInt("ydb.request.singlefield.term.cnt",0);
		int quickBitCnt=request.getInt("ydb.request.quickstat.bits.cnt",QuickStatDefaults.defaultBitsCount);
		String[] facet_fl = request.getParams("facet.field");
		String[] facet_cross_fl = request.getParams("facet.cross.fl");
		AtomicLong currRow=new AtomicLong(0);
		// Defaults to twice the group limit; for example, a facetLimit of 10000 gives 20000. It is
		// passed with currRow to the buffering consumers.
		int commitInterval=request.getInt("ydb.request.groupby.topmaps.batch",facetLimit*2);
 		MultiFieldReader reader1=new MultiFieldReader(facet_fl,reader.parent,schema,reader,reader.contex.reader(),request);
 		MultiFieldReader reader2=new MultiFieldReader(facet_cross_fl,reader.parent,schema,reader,reader.contex.reader(),request);
		ExportRequestParser exportRequest=new ExportRequestParser(request,reader2);
		int cross_length=facet_cross_fl.length;
		int fieldLength=reader1.fieldCount;
		ValueAccessor[] accessor=reader2.accessors;
		int maxDoc=reader.contex.reader().maxDoc();
		// src is the scratch buffer that forEachRow fills for each key row. groupKey wraps this
		// same array, so the consumers see whatever values were written last.
		Number[] src=new Number[fieldLength];//组合值临时数据	
		GroupKey groupKey=new GroupKey(src);
		ArrayListMap<GroupBucket> rows=new ArrayListMap<GroupBucket>(GroupBucket.class,facetLimit);				
		// With no single-valued grouping field, every match falls into one bucket keyed by the
		// untouched all-null src. Its count is the whole set size; for example, 250 matches give
		// one row with count 250. Cross fields are then aggregated over the whole DocSet in one
		// call.
		if(0==reader1.singleValueCount){//no field ,only count		
			if(docSet.size()>0){
				GroupBucket result=new GroupBucket(cross_length);
				rows.put(GroupKey.keyOf(src), result);
				result.count+=docSet.size();
				if(reader2.singleValueCount>0){//有需交叉的字段
					AggregateUtils.aggregateDocSet(reader,schema,result, docSet, reader2, singleFieldTermsCnt, quickBitCnt);
				}
			}
		}else{//有分组字段
	    	int overskipTimes=UniqConfig.INSTANCE().overskipTimes();
			// Scratch space of four slots per cross column (3 cross fields give 12), shared by
			// every consumer call.
			Number[] to_value=new Number[cross_length*4];
			Object[] temp=new Object[fieldLength];
			Number[] dest=new Number[fieldLength];
			Aggregator aggregator=new Aggregator();
			DocIterator docIter;
			AtomicBoolean overTop=new AtomicBoolean(false);	
			docIter= docSet.iterator();
			// The two branches differ only in consumer types. Without single-valued cross fields
			// they use FlushingGroupConsumer and then DirectSumConsumer. Otherwise they use
			// GroupByConsumer and then DirectCollectConsumer, which also receive the accessors and
			// the document id.
			if (reader2.singleValueCount == 0) {												
				AtomicBoolean isForbidCombine = new AtomicBoolean(false);
				AtomicLong overtimes = new AtomicLong(0);
				// The condition increments the writer's row counter once per document, before that
				// document is read. With a cap of 1000 and a counter starting at 0, at most 1000
				// documents are visited, and the counter ends one past the cap when the cap stops
				// the loop.
				while (docIter.hasNext()&&writer.rowCount().incrementAndGet()<=RESPONSE_MAX_ROW) {//group by的结果可能非常大，所以要检查退出条件
					int thisDocId = docIter.nextDoc();
					// Cleared before each document, so a true value after forEachRow reflects only
					// this document's consumer calls.
					overTop.set(false);
					reader1.forEachRow(thisDocId, src, new FlushingGroupConsumer(currRow,commitInterval,temp,reader1,aggregator,to_value,exportRequest,writer,reader2,rows,groupKey,cross_length,facetLimit,overTop));					
					if (overTop.get()) {
						overtimes.incrementAndGet();
						if(logger.isDebugEnabled()){
							logger.info("exportGroupby set overtimes:"+overtimes.get()+","+currRow.get()+","+rows.size());
						}
						// An overflow writes out and clears the buffered buckets, so the next
						// document starts with an empty map. A group key seen again after a flush
						// gets a new bucket, so it can appear as more than one output row.
						currRow.set(0);
						sendCombined(rows,reader1,reader2,writer,exportRequest);
						rows.clear();
						writer.flush();
						// After overskipTimes overflows, buffering stops and the loop below
						// continues from the same iterator position.
						if(overtimes.get()>=overskipTimes){
							isForbidCombine.set(true);	
							if(logger.isDebugEnabled()){
								logger.info("exportGroupby isForbidCombine=true overtimes:"+overtimes);
							}
							break;
						}
					}						
				}
				// Uses the same iterator and the same row cap. Rows are read into dest, so src and
				// groupKey stay untouched.
				if(isForbidCombine.get()){
					while (docIter.hasNext()&&writer.rowCount().incrementAndGet()<=RESPONSE_MAX_ROW) {
						int thisDocId=docIter.nextDoc();
						reader1.forEachRow(thisDocId, dest, new DirectSumConsumer(temp,reader1,aggregator,to_value,exportRequest,writer,reader2));
					}
				}					
			}else{	
				int overtimes = 0;
				boolean isForbidCombine=false;
				while (docIter.hasNext()&&writer.rowCount().incrementAndGet()<=RESPONSE_MAX_ROW) {
					int thisDocId=docIter.nextDoc();
					overTop.set(false);
					reader1.forEachRow(thisDocId, src, new GroupByConsumer(currRow,commitInterval,temp,reader1,cross_length,to_value,accessor,thisDocId,aggregator,exportRequest,writer,reader2,rows,groupKey,facetLimit,overTop));	
					if(overTop.get()){
						overtimes++;
						if(logger.isDebugEnabled()){
							logger.info("exportGroupby set overtimes:"+overtimes+","+currRow.get()+","+rows.size());
						}
						currRow.set(0);
						sendCombined(rows,reader1,reader2,writer,exportRequest);
						rows.clear();
						writer.flush();	
						// Same cut-over as the branch above, kept in a plain int and boolean.
						if(overtimes>=overskipTimes){
							isForbidCombine=true;
							break;
						}						
					}
				}	
				if(isForbidCombine){
					while (docIter.hasNext()&&writer.rowCount().incrementAndGet()<=RESPONSE_MAX_ROW) {
							int thisDocId=docIter.nextDoc();
							reader1.forEachRow(thisDocId, dest, new DirectCollectConsumer(cross_length,to_value,accessor,thisDocId,temp,reader1,aggregator,exportRequest,writer,reader2));
					}
				}				
			}
		}
	  // Writes whatever is still buffered, including the single bucket of the no-grouping path,
	  // and skips the flush when the map is empty.
	  if(rows.size()>0){
		 sendCombined(rows,reader1,reader2,writer,exportRequest);
		 rows.clear();
		 writer.flush();
	  }		
		return buildResult(begin,request,docSet,action_parameters,debugInfo,timeStats);
	}
	
	/**
	 * Builds the summary map: "count" holds uniqCount's objects, "doccount" holds topCount with
	 * the matched set size, and "list" is an empty array. The debug message is long when
	 * ydb.debug.shard.detail is true or the task has run for over 5000 ms, and short otherwise.
	 */
	private static HashMap<String,Object> buildResult(long begin,SolrParams request,DocSet docSet,String action_parameters,String debugInfo,long[] timeStats){
		TopNRecordCount topCount=new TopNRecordCount();
		GroupbyUniqCounter uniqCount=new GroupbyUniqCounter();
		uniqCount.setMaxUniqSize(10);	
		topCount.addCount(docSet.size());
		long end=System.currentTimeMillis();
		if(request.getBool("ydb.debug.shard.detail", false)){
			topCount.addDebugMsg(action_parameters+"@"+topCount.getCount()+"@"+uniqCount.getCount()+"@"+(end-begin)+"@"+debugInfo+"@"+new JSONArray(Arrays.asList(timeStats)).toString());
		}else if(timeStats!=null&&timeStats.length>0&&(end-timeStats[0])>5000){	
			topCount.addDebugMsg("notice:"+action_parameters+"@"+topCount.getCount()+"@"+uniqCount.getCount()+"@"+(end-begin)+"@"+debugInfo+"@"+new JSONArray(Arrays.asList(timeStats)).toString());
		}else{
			topCount.addDebugMsg(action_parameters+"@"+topCount.getCount()+"@"+uniqCount.getCount()+"@"+(end-begin));
		}
		ArrayList<Object> uniqResult=new ArrayList<Object>();
		HashMap<String ,Object> result=new HashMap<String,Object>();
		result.put("count", uniqCount.toObjectArray());
		result.put("doccount", topCount.toObjects());
		result.put("list", uniqResult.toArray(new Object[uniqResult.size()]));
		return result;
	}
	/**
	 * Converts each key value through its accessor's toKey into destination at the same index. A
	 * missing accessor or any Throwable leaves null in that slot, so one bad value does not stop
	 * the row. destination and reader.accessors must be at least as long as src.
	 */
	public static Object[] fillValues(Object[] destination,MultiFieldReader reader,Number[] src){
		for(int i=0;i<src.length;i++){
			ValueAccessor acc=reader.accessors[i];
			if(acc!=null){
				try{
					destination[i]=acc.toKey(src[i]);
				}catch(Throwable e){
					logger.error("tmvalue",e);
					destination[i]=null;
				}
			}else{
				destination[i]=null;
			}
		}
		return destination;
	}
}
