/*
 * Runs one socket export over a fixed set of leaf readers by submitting one SocketExportTask per
 * segment to the shared segments pool and merging what the tasks return. Before submitting, call()
 * sums live documents across all readers so every task sees the same total, and it picks one
 * export writer that all tasks share. Each task is wrapped in a SegmentCallCounter tied to the
 * current epoch counter, and waitpendingSegments runs before each submission. Completed futures
 * are drained into a list of maps, which ExportSender.mergeResults turns into the single result; a
 * failure of the whole call is queued in errors and rethrown wrapped.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportCallIndexTask implements Callable<Object>{
	public static  Logger LOG = LoggerFactory
			.getLogger(ExportCallIndexTask.class);
	ExportWriter exporter;
	final private YdbLeafReader[] readers;
	final private SolrCoreCache cache;
	final private IndexSchema schema;
	final private SolrParams params;
	final private String exportPath;
	final private String sourceName;
	final private int maxRows;
	final private QueryList queryList;
	final private long limit;
	final private LinkedBlockingQueue<Throwable> errors;
	
	public ExportCallIndexTask(ExportWriter exporter,
			SolrCoreCache cache, 
			IndexSchema schema, SolrParams params, String exportPath,
			String sourceName, int maxRows,
			QueryList queryList, long limit,LinkedBlockingQueue<Throwable> errors ,
			YdbLeafReader[] readers
			) {
		super();
		this.exporter = exporter;
		this.cache = cache;
		this.schema = schema;
		this.params = params;
		this.exportPath = exportPath;
		this.sourceName = sourceName;
		this.maxRows = maxRows;
		this.queryList = queryList;
		this.limit = limit;
		this.errors=errors;
		this.readers=readers;
	}

	public Object call() throws Exception {
		try {
			long start =System.currentTimeMillis();
			HashMap rt=null;
			// A writer passed in is used as is; otherwise export.type picks one, defaulting to
			// "txt", so a missing parameter gives a TxtExporter and only the exact value "index"
			// gives an IndexExporter.
			ExportWriter exportWriter = exporter!=null?exporter:( "index".equals(params.get("export.type", "txt"))? new IndexExporter(params): new TxtExporter(params));
			long hitcount = 0;
				
				for(YdbLeafReader leaf: this.readers){
					// numDocs counts live documents only, so deleted ones are not part of the
					// hitcount handed to each task.
					hitcount += leaf.contex.reader().numDocs();
				}
				ArrayList<HashMap<String, Object>> rs = new ArrayList<HashMap<String, Object>>();

				AutoShutdownPool segmentsPool = ThreadPools.getSegmentsPool();
				try {
					YdbTimeoutSubmitService ges = new YdbTimeoutSubmitService(
							segmentsPool);
					
					Set<Future> fset = new HashSet<Future>();
					
					// maxRows is passed to each task as its slice number.
					int sliceNum = this.maxRows;

					

					// The epoch is read once per call, so every task of this export increments the
					// same counter even if another call advances the epoch midway.
					long epoch = SegmentCallCounter.advanceEpoch();
					AtomicLong counter = SegmentCallCounter.counterFor(epoch);
					AtomicLong counterPre = SegmentCallCounter.counterFor(epoch-1);
					for (YdbLeafReader leaf : this.readers) {

						{
							
							ges.waitpendingSegments(rs, fset,
									UniqConfig.INSTANCE().getInvertThreadsPerSegments(),
									UniqConfig.INSTANCE().getInvertThreadsPerSegmentsMax(),
									counter,counterPre
									);
							fset.add(ges.submitydb(
									"ya100_socket_exportcallindex@" + this.sourceName,
									7200,
									new SegmentCallCounter(counter,new SocketExportTask(leaf, sliceNum, hitcount,
											this.readers, this.maxRows, this.schema,
											this.params, this.exportPath, this.sourceName,
											this.queryList,  exportWriter, this.limit
											,this.errors
											))));
						}

					}
					

					// Failures of single segments are logged and skipped, so the merge runs over
					// whatever segments did return; a null result adds nothing.
					while (fset.size() > 0) {
						try {
							Future f = ges.take();
							
							fset.remove(f);
							Object obj = f.get();
							if(obj !=null){ 
								
								HashMap jo =(HashMap) obj;
									rs.add(jo);
									
								}
							
						} catch (Throwable e) {
							LOG.error("pending err:", e);
						}
					}

				}finally {
					// Runs even when submission or draining throws, so the pool obtained above is
					// always passed back to ThreadPools.
					ThreadPools.setIndexPoolShared(segmentsPool);
				}
				
					// Only a writer created in this call is closed; one supplied by the caller
					// stays open for the caller to manage.
					if(exporter==null && exportWriter!=null ){	exportWriter.close(); }
				if(LOG.isDebugEnabled()) LOG.debug("export_result="+ Utils.cutForLog(new JSONArray(rs).toString())  );
				rt =  new ExportSender().mergeResults(rs, this.params,this.schema);
				
				LOG.info("ya100 hive socket export_timetaken="+(System.currentTimeMillis()-start)+","+sourceName+","+params.toString());
				
			
			return rt;
		} catch (Throwable e) {
			
			
			this.errors.offer(e);
			LOG.error("ya100 hive socket export_timetaken="+","+sourceName+","+params.toString(),  e);
			throw new Exception(e);
		}

	}

}
