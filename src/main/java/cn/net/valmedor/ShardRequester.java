/*
 * Fans requests out to worker hosts and merges their replies. crossGroupBy and crossSelect split
 * the worker list into slices with splitByShard, run one stage-1 task per slice through
 * parallelExecute, merge, and may run a stage 2 tied to stage 1 by a random request id. Slice
 * tasks send merger params to one host of their slice; mergeWorkerResults reads those params and
 * fans out to the listed workers with sendRequestToShards. Errors travel mostly through the shared
 * networkCode and code references rather than exceptions.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;

public class ShardRequester {
	public static final Logger logger = Logger.getLogger("zalsaza.ShardRequest");
	
	static DataOutputStream openDataOutput(Socket s) throws IOException{
		return new DataOutputStream(s.getOutputStream());
	}
	
	static DataInputStream openDataInput(Socket s)throws IOException{
		return new DataInputStream(s.getInputStream());
	}
	
	/**
	 * Sends p to one worker chosen uniformly at random and waits for its reply: with 4 workers a
	 * random value of 0.6 gives index 2. An empty list throws, rethrown unchecked by SneakyThrows.
	 * Only one future is submitted, so the loop runs once and the result is that task's map, an
	 * error map rather than an exception when the exchange fails.
	 */
	@SneakyThrows
	public HashMap<String, Object> sendRandomRequestOnPool(final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p, List<String> workers,
			AutoShutdownPool pool) {
		String requestid = UUID.randomUUID().toString();
		Set<Future> fs = new HashSet<Future>();
		YdbTimeoutSubmitService compService = new YdbTimeoutSubmitService(pool);
		ArrayList<HashMap<String, Object>> returnValue = new ArrayList<HashMap<String, Object>>();
		byte[] data = Utils.serialize(p.getMap());
		int index = (int) (Math.random() * workers.size());
		String work = workers.get(index);
		fs.add(compService.submitydb("shardrandomrequet", 60 * 60 * 2,
				new ShardRandomRequestTask(this, work, data,
						requestid, p, networkCode, code)));

		while (fs.size() > 0) {
			Future f = compService.take();
			fs.remove(f);
			HashMap<String, Object> r = (HashMap<String, Object>) f.get();
			returnValue.add(r);
		}

		if (returnValue.size() > 0) {
			return returnValue
					.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Submits every task to pool, blocks until all futures have been taken, and concatenates each
	 * task's list into one; result order follows the order take hands futures back, not task
	 * order. A task that throws makes f.get throw, which escapes through SneakyThrows before the
	 * remaining futures are drained.
	 */
	@SneakyThrows
	public ArrayList<Object> parallelExecute(ArrayList<Callable<ArrayList<Object>>> tasks,
			AutoShutdownPool pool) {
		long starttime = System.currentTimeMillis();
		Set<Future> fs = new HashSet<Future>();
		YdbTimeoutSubmitService compService = new YdbTimeoutSubmitService(pool);
		ArrayList<Object> returnValue = new ArrayList<Object>();
		for (Callable<ArrayList<Object>> task : tasks) {
			fs.add(compService.submitydb("pralexecute", 60 * 60 * 2, task));
		}

		while (fs.size() > 0) {
			Future f = compService.take();
			fs.remove(f);
			Collection r = (Collection) f.get();
			returnValue.addAll(r);
		}

		long endtime = System.currentTimeMillis();

		long sub = endtime - starttime;

		if (logger.isDebugEnabled()) {
			logger.info("PralExecute " + sub + "\t" + tasks.size());
		}
		return returnValue;
	}

	/**
	 * Sends the same serialized params to every listed worker in parallel under one request id and
	 * shardIndex, and returns the data entry of each reply whose code prints as "0". Failed
	 * replies are logged and dropped rather than thrown, so the result can be shorter than
	 * workers; callers see the failure through code and networkCode.
	 */
	@SneakyThrows
	public ArrayList<Object> sendRequestToShards(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p,
			List<String> workers, int shardIndex, AutoShutdownPool pool) {
		String requestid = UUID.randomUUID().toString();
		if(logger.isDebugEnabled()){
			logger.info("sendRequestAndGetResponse "+requestid+","+shardIndex+","+workers.size()+","+p.get(SqlParser.globalIdConfKey)+","+p.toString());
		}
		Set<Future> fs = new HashSet<Future>();
		YdbTimeoutSubmitService compService = new YdbTimeoutSubmitService(pool);
		ArrayList<HashMap<String, Object>> returnValue = new ArrayList<HashMap<String, Object>>();
		byte[] data = Utils.serialize(p.getMap());
		
		for (final String work : workers) {
			fs.add(compService.submitydb("sendrequestandgetresponse", 60 * 60 * 2,
				new ShardIndexedRequestTask(this, work, data,
						requestid, shardIndex, p, networkCode, code)));
		}

		while (fs.size() > 0) {
			Future f = compService.take();
			fs.remove(f);
			HashMap<String, Object> r = (HashMap<String, Object>) f.get();
			returnValue.add(r);
		}
		
		ArrayList result = new ArrayList();
		
		for (HashMap<String, Object> v : returnValue) {
			
			// String.valueOf makes Integer 0 and "0" compare alike; the error map's Integer 1
			// becomes "1" and is skipped.
			if(String.valueOf(v.get("code")).equals("0")){	
				result.add(v.get("data"));
			}
			else{
				logger.error("shard exception:"+v.toString());
			}
		}

		return result;
	}

	/**
	 * Picks the slice count from config and deals workers round-robin. Example with 10 workers,
	 * split size 4 and split count 3: 10/4 = 2, raised to 3, capped at 10, giving 3 slices. Zero
	 * workers give zero slices.
	 */
	public WorkerHostList[] splitByShard(List<String> workers) {

		int len = workers.size();

		int split_size = len
				/ (UniqConfig.INSTANCE().ydbRequestSplitSize());

		split_size = Math.max(split_size,
				UniqConfig.INSTANCE().ydbRequestSplitCount());
		split_size = Math.min(workers.size(), split_size);


		WorkerHostList[] splits = new WorkerHostList[split_size];
		
		for (int i = 0; i < splits.length; i++) {
			splits[i] = new WorkerHostList();
		}
		
		// Grouping by the text before the colon places each host's workers next to each other in
		// the dealing order, so with 3 slices a host on ports 1, 2 and 3 lands in three different
		// slices. HashMap iteration order decides which host is dealt first.
		HashMap<String, ArrayList<String>> m = new HashMap<String, ArrayList<String>>();
		for (String v : workers) {
			String[] split = v.split(":");
			String key = split[0];

			ArrayList<String> l = m.get(key);
			if (l == null) {
				l = new ArrayList<String>();
				m.put(key, l);
			}
			l.add(v);
		}
		int cnt = 0;
		for (Map.Entry<String, ArrayList<String>> e : m.entrySet()) {
			ArrayList<String> v = e.getValue();
			for (String rr : v) {
					int slot = cnt % splits.length;
					splits[slot].items.add(rr);
					cnt++;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.info("splitManager " + splits.length + ","
					+ Utils.cutForLogEnd(Arrays.toString(splits),4096));
		}
		return splits;
	}
	
	public HashMap<String, Object> sendRandomRequest(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p,
			List<String> workers) {

		return this.sendRandomRequestOnPool(networkCode, code, p, workers,
				ThreadPools.getRequestPool());
	}

	/**
	 * Dispatches on the ydb.http.merger value to one of the four merge methods, passing the listed
	 * workers and shard index; an unknown value yields an empty map. The call is logged whenever
	 * it takes over 500 ms, or always with debug on.
	 */
	public Map<?, ?> mergeWorkerResults(final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p) {
		long starttime = System.currentTimeMillis();
		try{
		
			String merger = p.get("ydb.http.merger");
			String[] workerlist = p.getParams("ydb.http.merger.workerlist");
			int shardIndex = p.getInt("ydb.http.merger.index");
			AutoShutdownPool pool = ThreadPools.getMergerPool();
			// Removed from p itself before the merge methods copy it, so the params sent on to the
			// workers no longer carry the merger marker.
			p.remove("ydb.http.merger");
			if (merger.equals("groupby_stage1")) {
				return this.mergeGroupByStage1(networkCode, code, p,
						Arrays.asList(workerlist), shardIndex, pool);
			}
			
			if (merger.equals("groupby_stage2")) {
				return this.mergeGroupByStage2(networkCode, code, p,
						Arrays.asList(workerlist), shardIndex, pool);
			}
			
			if (merger.equals("select_stage1")) {
				return this.mergeSelectStage1(networkCode, code, p,
						Arrays.asList(workerlist), shardIndex, pool);
			}
			
			if (merger.equals("select_stage2")) {
				return this.mergeSelectStage2(networkCode, code, p,
						Arrays.asList(workerlist), shardIndex, pool);
			}
			
			return new HashMap<String, Object>();
			
			
		}finally{
			long endtime = System.currentTimeMillis();
			
			long sub = endtime-starttime;
			
			if(sub>500 || logger.isDebugEnabled()){
				logger.info("WorkerMerger "+sub+","+p);
			}
		}
	}

	/**
	 * Asks every listed worker, then folds their payloads with GroupByTopN under the schema
	 * resolved from the table name and the partitions from YdbUniqPartions.
	 */
	public HashMap<String, Object> mergeGroupByStage1(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams params,
			List<String> workerlist, int index, AutoShutdownPool pool) {
		ModifiableSolrParams shardParams = new ModifiableSolrParams(params);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(shardParams.get("ydb.tablename"), YdbUniqPartions.getPartions(shardParams)));
		ArrayList<Object> replies = this.sendRequestToShards(networkCode, code, shardParams,
				workerlist, index, pool);
		ArrayList results = new ArrayList();

		for (Object reply : replies) {
			results.add(reply);
		}

		return GroupByTopN.mergeResults(results, shardParams,schema);
	}

	/**
	 * Differs from stage 1 only in taking the partitions straight from the ydb.partions params.
	 */
	public HashMap<String, Object> mergeGroupByStage2(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams params,
			List<String> workerlist, int index, AutoShutdownPool pool) {
		ModifiableSolrParams shardParams = new ModifiableSolrParams(params);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(shardParams.get("ydb.tablename"), shardParams.getParams("ydb.partions")));
		ArrayList<Object> replies = this.sendRequestToShards(networkCode, code, shardParams,
				workerlist, index, pool);
		ArrayList results = new ArrayList();
		for (Object reply : replies) {
			results.add(reply);
		}

		return GroupByTopN.mergeResults(results, shardParams,schema);
	}

	/**
	 * Same fan-out as the group-by merges, folded by ExportSender.mergeStage1.
	 */
	public HashMap<String, Object> mergeSelectStage1(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams params,
			List<String> workerlist, int index, AutoShutdownPool pool) {
		ModifiableSolrParams shardParams = new ModifiableSolrParams(params);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(shardParams.get("ydb.tablename"), YdbUniqPartions.getPartions(shardParams)));
		ArrayList<Object> replies = this.sendRequestToShards(networkCode, code, shardParams,
				workerlist, index, pool);
		ArrayList results = new ArrayList();

		for (Object reply : replies) {
			results.add(reply);
		}

		return new ExportSender().mergeStage1(results, shardParams,schema);
	}
	
	/**
	 * Partitions come from ydb.partions here, and the merged map is keyed by FieldKey.
	 */
	public Map<FieldKey, Object[]> mergeSelectStage2(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams params,
			List<String> workerlist, int index, AutoShutdownPool pool) {
		ModifiableSolrParams shardParams = new ModifiableSolrParams(params);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(shardParams.get("ydb.tablename"), shardParams.getParams("ydb.partions")));
		ArrayList<Object> replies = this.sendRequestToShards(networkCode, code, shardParams,
				workerlist, index, pool);
		ArrayList results = new ArrayList();

		for (Object reply : replies) {
			results.add(reply);
		}

		return new ExportSender().mergeStage2(results, shardParams,schema);
	}
	
	/**
	 * Runs the two-stage distributed group-by and returns the page the caller asked for, mutating
	 * params along the way. Stage 1 asks each slice for up to defaultCrossMaxLimit groups from
	 * offset 0; stage 2, only when stage 1 looks truncated and isNetMore is false, asks again
	 * restricted to the stage-1 group keys. limitFlag reports whether stage 1 was judged
	 * truncated.
	 */
	public GroupByTopNResult crossGroupBy(final AtomicBoolean limitFlag,boolean isNetMore,
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams params,
			List<String> workerlist) {
		final WorkerHostList[] workers = splitByShard(workerlist);
		params.set("method", "groupby");
		final String requestid = UUID.randomUUID().toString();
		// The same id goes back out as mdrill.crc.key.get in stage 2, tying it to this stage 1.
		params.set("mdrill.crc.key.set", requestid);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(params.get("ydb.tablename"), 
						YdbUniqPartions.getPartions(params)));

		int pageLen = params.getInt("facet.cross.limit",0);
		int pageStart = params.getInt("facet.cross.offset",0);
		
		// Shards must return their top groups from offset 0, because the caller's page can only be
		// cut after the merge; pageStart and pageLen are restored at the end.
		params.set("stage", "stage1");
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", UniqConfig.INSTANCE().defaultCrossMaxLimit());
		
		ArrayList<HashMap<String, Object>> stage1Results = new ArrayList();
		AutoShutdownPool pool = ThreadPools.getRequestPool();
		AutoShutdownPool parPool = ThreadPools.getDriverMergerPool();
	    ArrayList<Callable<ArrayList<Object>>> tasks = new ArrayList<Callable<ArrayList<Object>>>();
        
        for(int i=0;i<workers.length;i++)
        {
            final int id = i;
            final WorkerHostList w = workers[i];
            Callable<ArrayList<Object>> task = new GroupByStage1Worker(this, params, id, w, networkCode, code,pool);
            tasks.add(task);
        }
		// Blocks until every slice has answered, so the params changes below cannot reach a slice
		// still in flight.
		ArrayList<Object> replies = this.parallelExecute(tasks, parPool);
		for (Object reply : replies) {
			stage1Results.add((HashMap) reply);
		}
		
		int preFetch = params.getInt("ydb.prerefetch.rows", UniqConfig.INSTANCE().PreRefetch());		
		// Merges a window around the page: pageStart 100, pageLen 20 and a prefetch of 50 give
		// offset 50 and limit 120, capped at defaultCrossMaxLimit.
		params.set("facet.cross.offset", Math.max(pageStart-preFetch,0));
		params.set("facet.cross.limit", Math.min(pageLen+preFetch*2, UniqConfig.INSTANCE().defaultCrossMaxLimit()));

		HashMap<String, Object> stage1Merged = GroupByTopN.mergeResults(stage1Results, params,schema);
		GroupByTopNResult stage1Result = GroupByTopN.parseResult(stage1Merged);
		
		// Stage 2 gets headroom over the stage-1 limit: a max limit of 1000 gives 1000 + 100 =
		// 1100, and a max of 50 gives 50 + 10 = 60.
		int stage2Limit= UniqConfig.INSTANCE().defaultCrossMaxLimit()+Math.max(10, UniqConfig.INSTANCE().defaultCrossMaxLimit()/10);
		params.set("stage", "stage2");
		params.set("mdrill.crc.key.get", requestid);
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", stage2Limit);
		ArrayList<HashMap<String, Object>> stage2Results = new ArrayList<HashMap<String, Object>>();
		
		// Truncated means the record count came within 10 of the limit while the merged list
		// stayed at or below it; with a limit of 1000, a count of 995 and 1000 groups qualifies.
		boolean isOverFlow = (stage1Result.recordCount.getCount()>(UniqConfig.INSTANCE().defaultCrossMaxLimit()-10));
		isOverFlow = isOverFlow && stage1Result.list.size()<=(UniqConfig.INSTANCE().defaultCrossMaxLimit());
		limitFlag.set(isOverFlow);
		if(isOverFlow && !isNetMore){
			String[] flpre = GroupByTopN.buildGroupKeys(stage1Merged);
			params.set("facet.cross.fl.pre", flpre);
			AutoShutdownPool pool1=ThreadPools.getDriverMergerPool();
			ArrayList<Callable<ArrayList<Object>>> tasks1 = new ArrayList<Callable<ArrayList<Object>>>();
	        
	        for(int i=0;i<workers.length;i++)
	        {
	            final int id = i;
	            final WorkerHostList w = workers[i];
	            Callable<ArrayList<Object>> task = new GroupByStage2Task(this, params, id, w, code, networkCode,pool);
	            tasks1.add(task);
	        }
			ArrayList<Object> stage2Replies = this.parallelExecute(tasks1, pool1);
			for (Object reply : stage2Replies) {
				stage2Results.add((HashMap) reply);
			}
		}

		// Stage 1 is merged again under the stage-2 window, since the earlier merge used the
		// prefetch window; both are then overlaid and cut to the caller's page.
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit",stage2Limit);
		HashMap<String, Object> stage1Remerged = GroupByTopN.mergeResults(stage1Results, params,schema);
		HashMap<String, Object> stage2Merged = GroupByTopN.mergeResults(stage2Results, params,schema);
		params.set("facet.cross.offset", pageStart);
		params.set("facet.cross.limit",pageLen);
		HashMap<String, Object> merged = GroupByTopN.mergeOverlayResult(stage1Remerged, stage2Merged,params,schema);
		return GroupByTopN.parseResult(merged);
	}

	/**
	 * Runs the two-stage distributed select: stage 1 merges per-slice results with ExportSender,
	 * stage 2 fetches data for the CRC list built from that merge. Stage 2 runs only if the
	 * stage-1 merge is non-empty; otherwise mergeStage2 is called on an empty list.
	 */
	public CrossSelectResult crossSelect(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams params,
			List<String> workerlist) {
		final WorkerHostList[] workers = splitByShard(workerlist);
		params.set("method", "select");
		ExportSender sender = new ExportSender();
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(params.get("ydb.tablename"), params.getParams("ydb.partions")));
		
		final int limit = params.getInt("facet.cross.limit",0);
		final int offset = params.getInt("facet.cross.offset",0);
		// Each shard must supply offset + limit rows from the start, since any of them may fall on
		// the global page: offset 30 and limit 10 ask each shard for 40.
		final int count = limit + offset;
		
		final String requestid = UUID.randomUUID().toString();
		params.set("mdrill.crc.key.set", requestid);
		params.set("stage", "stage1");
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", count);
			
		ArrayList<HashMap<String, Object>> stage1Results = new ArrayList();
		AutoShutdownPool pool = ThreadPools.getRequestPool();
		AutoShutdownPool parPool = ThreadPools.getDriverMergerPool();
	    ArrayList<Callable<ArrayList<Object>>> tasks1 = new ArrayList<Callable<ArrayList<Object>>>();
        for(int i=0;i<workers.length;i++)
        {
            final int id = i;
            final WorkerHostList w = workers[i];
            Callable<ArrayList<Object>> task = new SelectStage1Task(this, params, id, w, code, networkCode,pool);
            tasks1.add(task);
        }
		ArrayList<Object> replies = this.parallelExecute(tasks1, parPool);
		for (Object reply : replies) {
			stage1Results.add((HashMap) reply);
		}
		
		// The real offset and limit apply only to the merge, after all slices have answered.
		params.set("facet.cross.offset", offset);
		params.set("facet.cross.limit", limit);
		
		HashMap<String, Object> stage1Merged = sender.mergeStage1(stage1Results, params,schema);
		params.set("stage", "stage2");
		params.set("facet.cross.offset", 0);
		params.set("facet.cross.limit", count);
		String crclist = sender.buildCrcList(stage1Merged);
		params.set("mdrill.crc.key.get", requestid);
		// Stage 2 is tied to stage 1 by the request id and limited to the CRCs the merge kept.
		params.set("mdrill.crc.key.get.crclist", crclist);

		ArrayList<Map<FieldKey, Object[]>> stage2Datas = new ArrayList<Map<FieldKey, Object[]>>();
		if(stage1Merged.size()>0){
			AutoShutdownPool pool1=ThreadPools.getMergerPool();
			ArrayList<Callable<ArrayList<Object>>>  tasks2 = new ArrayList<Callable<ArrayList<Object>>> ();
	        for(int i=0;i<workers.length;i++)
	        {
	            final int id = i;
	            final WorkerHostList w = workers[i];
	            Callable<ArrayList<Object>> task = new SelectStage2Task(this, params, id, w, code, networkCode,pool);
	            tasks2.add(task);
	        }
			ArrayList<Object> stage2Replies = this.parallelExecute(tasks2, pool1);
			for (Object reply : stage2Replies) {
				stage2Datas.add((Map) reply);
			}
		}
		Map<FieldKey, Object[]> datas = sender.mergeStage2(stage2Datas, params,schema);
		return sender.buildResult(stage1Merged, datas);
	}
}
