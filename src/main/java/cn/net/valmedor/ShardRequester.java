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
			HashMap<String, Object> v = returnValue
					.get(0);
			return v;
		} else {
			return null;
		}
	}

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

	@SneakyThrows
	public ArrayList<Object> sendRequestToShards(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p,
			List<String> workers, int shardIndex, AutoShutdownPool pool) {
		AutoShutdownPool p1 = pool;
		String requestid = UUID.randomUUID().toString();
		if(logger.isDebugEnabled()){
			logger.info("sendRequestAndGetResponse "+requestid+","+shardIndex+","+workers.size()+","+p.get(SqlParser.globalIdConfKey)+","+p.toString());
		}
		Set<Future> fs = new HashSet<Future>();
		YdbTimeoutSubmitService compService = new YdbTimeoutSubmitService(p1);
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
			
			if(String.valueOf(v.get("code")).equals("0")){	
				result.add(v.get("data"));
			}
			else{
				logger.error("shard exception:"+v.toString());
			}
		}

		return result;
	}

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

	public Map<?, ?> mergeWorkerResults(final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p) {
		long starttime = System.currentTimeMillis();
		try{
		
			String merger = p.get("ydb.http.merger");
			String[] workerlist = p.getParams("ydb.http.merger.workerlist");
			int shardIndex = p.getInt("ydb.http.merger.index");
			AutoShutdownPool pool = ThreadPools.getMergerPool();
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

	public HashMap<String, Object> mergeGroupByStage1(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p0,
			List<String> workerlist, int index, AutoShutdownPool pool) {
		ModifiableSolrParams p1 = new ModifiableSolrParams(p0);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(p1.get("ydb.tablename"), YdbUniqPartions.getPartions(p1)));
		ArrayList<Object> r0 = this.sendRequestToShards(networkCode, code, p1,
				workerlist, index, pool);
		ArrayList r2 = new ArrayList();

		for (Object r02 : r0) {
			r2.add(r02);
		}

		HashMap<String, Object> r1 = GroupByTopN.mergeResults(r2, p1,schema);
		return r1;
	}

	public HashMap<String, Object> mergeGroupByStage2(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p0,
			List<String> workerlist, int index, AutoShutdownPool pool) {
		ModifiableSolrParams p1 = new ModifiableSolrParams(p0);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(p1.get("ydb.tablename"), p1.getParams("ydb.partions")));
		ArrayList<Object> r0 = this.sendRequestToShards(networkCode, code, p1,
				workerlist, index, pool);
		ArrayList r2 = new ArrayList();
		for (Object r02 : r0) {
			r2.add(r02);
		}

		HashMap<String, Object> r1 = GroupByTopN.mergeResults(r2, p1,schema);
		return r1;
	}

	public HashMap<String, Object> mergeSelectStage1(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p0,
			List<String> workerlist, int index, AutoShutdownPool pool) {
		ModifiableSolrParams p1 = new ModifiableSolrParams(p0);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(p1.get("ydb.tablename"), YdbUniqPartions.getPartions(p1)));
		ArrayList<Object> r0 = this.sendRequestToShards(networkCode, code, p1,
				workerlist, index, pool);
		ArrayList r2 = new ArrayList();

		for (Object r02 : r0) {
			r2.add(r02);
		}

		HashMap<String, Object> r1 = new ExportSender().mergeStage1(r2, p1,schema);
		return r1;
	}
	
	public Map<FieldKey, Object[]> mergeSelectStage2(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p0,
			List<String> workerlist, int index, AutoShutdownPool pool) {
		ModifiableSolrParams p1 = new ModifiableSolrParams(p0);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(p1.get("ydb.tablename"), p1.getParams("ydb.partions")));
		ArrayList<Object> r0 = this.sendRequestToShards(networkCode, code, p1,
				workerlist, index, pool);
		ArrayList r2 = new ArrayList();

		for (Object r02 : r0) {
			r2.add(r02);
		}

		Map r1 = new ExportSender().mergeStage2(r2, p1,schema);
		return r1;
	}
	
	public GroupByTopNResult crossGroupBy(final AtomicBoolean limitFlag,boolean isNetMore,
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p0,
			List<String> workerlist) {
		final WorkerHostList[] workers = splitByShard(workerlist);
		final ModifiableSolrParams p1 = p0;
		p1.set("method", "groupby");
		final String requestid = UUID.randomUUID().toString();
		p1.set("mdrill.crc.key.set", requestid);
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(p0.get("ydb.tablename"), 
						YdbUniqPartions.getPartions(p0)));

		int pageLen = p1.getInt("facet.cross.limit",0);
		int pageStart = p1.getInt("facet.cross.offset",0);
		
		p1.set("stage", "stage1");
		p1.set("facet.cross.offset", 0);
		p1.set("facet.cross.limit", UniqConfig.INSTANCE().defaultCrossMaxLimit());
		
		ArrayList<HashMap<String, Object>> r2 = new ArrayList();
		AutoShutdownPool pool = ThreadPools.getRequestPool();
		AutoShutdownPool parPool = ThreadPools.getDriverMergerPool();
	    ArrayList<Callable<ArrayList<Object>>> tasks = new ArrayList<Callable<ArrayList<Object>>>();
        
        for(int i=0;i<workers.length;i++)
        {
            final int id = i;
            final WorkerHostList w = workers[i];
            Callable<ArrayList<Object>> task = new GroupByStage1Worker(this, p1, id, w, networkCode, code,pool);
            tasks.add(task);
        }
		ArrayList<Object> r0 = this.parallelExecute(tasks, parPool);
		for (Object r02 : r0) {
			r2.add((HashMap) r02);
		}
		
		int preFetch = p1.getInt("ydb.prerefetch.rows", UniqConfig.INSTANCE().PreRefetch());		
		p1.set("facet.cross.offset", Math.max(pageStart-preFetch,0));
		p1.set("facet.cross.limit", Math.min(pageLen+preFetch*2, UniqConfig.INSTANCE().defaultCrossMaxLimit()));

		HashMap<String, Object> r1 = GroupByTopN.mergeResults(r2, p1,schema);
		GroupByTopNResult re = GroupByTopN.parseResult(r1);
		
		int stage2Limit= UniqConfig.INSTANCE().defaultCrossMaxLimit()+Math.max(10, UniqConfig.INSTANCE().defaultCrossMaxLimit()/10);
		p1.set("stage", "stage2");
		p1.set("mdrill.crc.key.get", requestid);
		p1.set("facet.cross.offset", 0);
		p1.set("facet.cross.limit", stage2Limit);
		ArrayList<HashMap<String, Object>> r20 = new ArrayList<HashMap<String, Object>>();
		
		boolean isOverFlow = (re.recordCount.getCount()>(UniqConfig.INSTANCE().defaultCrossMaxLimit()-10));
		isOverFlow = isOverFlow && re.list.size()<=(UniqConfig.INSTANCE().defaultCrossMaxLimit());
		limitFlag.set(isOverFlow);
		if(isOverFlow && !isNetMore){
			String[] flpre = GroupByTopN.buildGroupKeys(r1);
			p1.set("facet.cross.fl.pre", flpre);
			AutoShutdownPool pool1=ThreadPools.getDriverMergerPool();
			ArrayList<Callable<ArrayList<Object>>> tasks1 = new ArrayList<Callable<ArrayList<Object>>>();
	        
	        for(int i=0;i<workers.length;i++)
	        {
	            final int id = i;
	            final WorkerHostList w = workers[i];
	            Callable<ArrayList<Object>> task = new GroupByStage2Task(this, p1, id, w, code, networkCode,pool);
	            tasks1.add(task);
	        }
			ArrayList<Object> r01 = this.parallelExecute(tasks1, pool1);
			for (Object r02 : r01) {
				r20.add((HashMap) r02);
			}
		}

		p1.set("facet.cross.offset", 0);
		p1.set("facet.cross.limit",stage2Limit);
		HashMap<String, Object> r11 = GroupByTopN.mergeResults(r2, p1,schema);
		HashMap<String, Object> r202 = GroupByTopN.mergeResults(r20, p1,schema);
		p1.set("facet.cross.offset", pageStart);
		p1.set("facet.cross.limit",pageLen);
		HashMap<String, Object> ret = GroupByTopN.mergeOverlayResult(r11, r202,p1,schema);
		GroupByTopNResult ress = GroupByTopN.parseResult(ret);
		return ress;
	}

	public CrossSelectResult crossSelect(
			final AtomicReference<String> networkCode,
			final AtomicReference<String> code, final ModifiableSolrParams p0,
			List<String> workerlist) {
		final WorkerHostList[] workers = splitByShard(workerlist);
		final ModifiableSolrParams p1 = p0;
		p1.set("method", "select");
		ExportSender sender = new ExportSender();
		IndexSchema schema = IndexSchema.INSTANCE(
				CachePathResolver.resolve(p0.get("ydb.tablename"), p1.getParams("ydb.partions")));
		
		final int limit = p1.getInt("facet.cross.limit",0);
		final int offset = p1.getInt("facet.cross.offset",0);
		final int count = limit + offset;
		
		final String requestid = UUID.randomUUID().toString();
		p1.set("mdrill.crc.key.set", requestid);
		p1.set("stage", "stage1");
		p1.set("facet.cross.offset", 0);
		p1.set("facet.cross.limit", count);
			
		ArrayList<HashMap<String, Object>> r2 = new ArrayList();
		AutoShutdownPool pool = ThreadPools.getRequestPool();
		AutoShutdownPool parPool = ThreadPools.getDriverMergerPool();
	    ArrayList<Callable<ArrayList<Object>>> tasks1 = new ArrayList<Callable<ArrayList<Object>>>();
        for(int i=0;i<workers.length;i++)
        {
            final int id = i;
            final WorkerHostList w = workers[i];
            Callable<ArrayList<Object>> task = new SelectStage1Task(this, p1, id, w, code, networkCode,pool);
            tasks1.add(task);
        }
		ArrayList<Object> r0 = this.parallelExecute(tasks1, parPool);
		for (Object r02 : r0) {
			r2.add((HashMap) r02);
		}
		
		p1.set("facet.cross.offset", offset);
		p1.set("facet.cross.limit", limit);
		
		HashMap<String, Object> r1 = sender.mergeStage1(r2, p1,schema);
		p1.set("stage", "stage2");
		p1.set("facet.cross.offset", 0);
		p1.set("facet.cross.limit", count);
		String crclist = sender.buildCrcList(r1);
		p1.set("mdrill.crc.key.get", requestid);
		p1.set("mdrill.crc.key.get.crclist", crclist);

		ArrayList<Map<FieldKey, Object[]>> stage2Datas = new ArrayList<Map<FieldKey, Object[]>>();
		if(r1.size()>0){
			AutoShutdownPool pool1=ThreadPools.getMergerPool();
			ArrayList<Callable<ArrayList<Object>>>  tasks2 = new ArrayList<Callable<ArrayList<Object>>> ();
	        for(int i=0;i<workers.length;i++)
	        {
	            final int id = i;
	            final WorkerHostList w = workers[i];
	            Callable<ArrayList<Object>> task = new SelectStage2Task(this, p1, id, w, code, networkCode,pool);
	            tasks2.add(task);
	        }
			ArrayList<Object> r12 = this.parallelExecute(tasks2, pool1);
			for (Object r112 : r12) {
				stage2Datas.add((Map) r112);
			}
		}
		Map<FieldKey, Object[]> datas = sender.mergeStage2(stage2Datas, p1,schema);
		CrossSelectResult ret = sender.buildResult(r1, datas);
		return ret;
	}
}
