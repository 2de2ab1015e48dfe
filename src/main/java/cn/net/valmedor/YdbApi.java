/*
 * Runs a query across the workers and shapes the answer as a JSON object, and also serves cached
 * partition-existence and shard-stat lookups. query lists the workers from the managers, converts
 * the request to Solr params and optionally checks that each valid partition path exists. It then
 * takes one of three branches: an async status poll, a join pre-split, or a normal cross group-by
 * or select whose rows become JSON. Shared errorCode and networkCode references collect status
 * from the ShardRequester calls. Both cached lookups key on refreshCount, so bumping that counter
 * forces fresh loads.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONException;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import com.alipay.bluewhale.core.cluster.YdbTaskInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;

public class YdbApi {
    public static final Logger logger = Logger.getLogger("zalsaza.YdbApi");
    /**
     * Timing loop for JSON parsing: each of 99 rounds builds an array of 3000 objects with 300
     * string fields each, serializes it, and prints how many milliseconds reparsing that text
     * took.
     */
    public static void benchmarkJson(String[] args) throws JSONException {
    	for(int aa=1;aa<100;++aa){
    		JSONArray list = new JSONArray();
        	for(int i=0;i<3000;++i){
        		JSONObject one = new JSONObject();
        		for(int j=0;j<300;++j){
        			one.put("cols_"+j, "vv--:::::00000000000000000000000000000000000000::::::------vv_"+j);
        		}
        		list.put(one);
        	}
        	
        	long b2=System.currentTimeMillis();
        	new JSONArray(list.toString());
        	long b3=System.currentTimeMillis();
        	System.out.println(b3-b2);
        	
    	}
    }
    
	/**
	 * Every returned object carries code and timetaken. Early exits use fixed codes: "1" with
	 * networkcode managerisnull when listing the workers fails, 3 for a missing partition, and 6
	 * for group by combined with export.path. All other paths copy errorCode and networkCode after
	 * the shard calls.
	 */
	public static JSONObject query(final JSONArray json, AtomicBoolean isRunning,boolean ismdrilljdbc) {
        // Passed into each ShardRequester call; whatever they hold afterwards is reported as code
        // and networkcode.
        AtomicReference errorCode = new AtomicReference("0");
        AtomicReference networkCode = new AtomicReference("0");
        long b = System.currentTimeMillis();
        JSONObject ja = new JSONObject();
        List list1 = null;
        try {
            // Any failure here, including the worker-count check inside listWorkers, is logged and
            // handled as if no manager were found.
            list1 = listWorkers();
        } catch (Throwable e) {
            list1 = null;
            logger.error("getManager", e);
        }

        if (list1 == null) {
            ja.put("code", "1");
            ja.put("networkcode","managerisnull");
            ja.put("timetaken", System.currentTimeMillis() - b);
            ja.put("msg", "can not found manager");
            return ja;
        } else {
        	ModifiableSolrParams params = SqlParser.toSolrParams(json);
        	
        	params.set("ydb.ismdrill.jdbc.mode", ismdrilljdbc);
            
        	String[] validpartition = YdbUniqPartions.getPartions(params);
            
            String tbname = params.get("ydb.tablename");
            for (String s : validpartition) {
                String path = PartitionPath.buildPath(tbname, s);
                // The check runs only when isCheckException is on, and the first missing path ends
                // the query. With ydbcommit.force.purger.partions true, each check first bumps the
                // refresh counter, so no cached answer is reused.
                if (UniqConfig.INSTANCE().isCheckException() && !checkPartition(path, params.getBool("ydbcommit.force.purger.partions", false))) {
                    ja.put("code", 3);
                    ja.put("timetaken", System.currentTimeMillis() - b);
                    ja.put("msg", "can not found ydppartion " + s + " in path " + path);
                    return ja;
                }
            }

            String exportsetting = params.get("export.path");

            String joinPreSplit = params.get("join.pre.split");
            String isAsyncSearch = params.get("async.get");

            // async.get switches to a status poll: the params go to all listed workers, and their
            // raw answers come back under list, summarized into finish and error flags instead of
            // merged rows.
            if (isAsyncSearch != null) {
                ShardRequester worker = new ShardRequester();
                ArrayList workerAnsers = worker.sendRequestToShards(networkCode, errorCode, params, list1, 9999, ThreadPools.getRequestPool());
                ja.put("code", errorCode.get());
                ja.put("networkcode", networkCode.get());
                ja.put("count", 0);
                ja.put("doccount", 0);
                ja.put("sharddebug", 0);
                // async.get must parse as a long, or parseLong throws NumberFormatException; only
                // the last error or miss state seen is kept as the message.
                String isErrorMsg = "";
                // async.get 为 0 时按 key 分别统计
                if (Long.parseLong(isAsyncSearch) == 0) {
                    // Each answer maps a Long key to per-shard state arrays. A key stays finished
                    // only while every state under it, across all answers, is finish, error or
                    // miss, and it becomes errored once any state is error or miss. For example,
                    // states finish and running under one key give isfinish false for that key.
                    HashMap isFinish = new HashMap();
                    HashMap isError = new HashMap();
                    for (HashMap h : (List<HashMap>) workerAnsers) {
                        for (Map.Entry<Long, HashMap> workerHosts : (Set<Map.Entry<Long, HashMap>>) h.entrySet()) {
                            Long key = workerHosts.getKey();
                            HashMap workerState = workerHosts.getValue();
                            //查询状态是否都已经结束
                            Boolean stateIsFinish = (Boolean)isFinish.get(key);
                            if (stateIsFinish == null){
                                stateIsFinish = true;
                            }
                            //是否有错误
                            Boolean errorIsHas = (Boolean)isError.get(key);
                            if (errorIsHas == null){
                                errorIsHas = false;
                            }
                            Collection<Object[]> errorStates = workerState.values();
                            for (Object[] errorState : errorStates){
                                // The first array element's text must name a RequestState
                                // constant; any other text makes valueOf throw
                                // IllegalArgumentException.
                                RequestState r = RequestState.valueOf(String.valueOf(errorState[0]));
                                if(!r.equals(RequestState.finish) && !r.equals(RequestState.error) && !r.equals(RequestState.miss)){
                                    stateIsFinish = false;
                                }
                                if(r.equals(RequestState.error) || r.equals(RequestState.miss)){
                                    errorIsHas = true;
                                    isErrorMsg = String.valueOf(Arrays.asList(errorState));
                                }
                            }
                            isFinish.put(key,stateIsFinish);
                            isError.put(key,errorIsHas);
                        }
                    }
                    ja.put("isfinish", isFinish);
                    ja.put("isError", isError);
                } else {
                    // Any other async.get value folds every state of every answer into one finish
                    // flag and one error flag, by the same rules.
                    Boolean isFinish = true;
                    Boolean isError = false;
                    for (HashMap h : (List<HashMap>) workerAnsers) {
                        Collection<Object[]> workerStates = h.values();
                        for (Object[] state : workerStates) {
                            RequestState r = RequestState.valueOf(String.valueOf(state[0]));
                            if (!r.equals(RequestState.finish) && !r.equals(RequestState.error) && !r.equals(RequestState.miss)) {
                                isFinish = false;
                            }
                            if (r.equals(RequestState.error) || r.equals(RequestState.miss)) {
                                isError = true;
                                isErrorMsg = state == null ? " oo is null " : String.valueOf(Arrays.asList(state));
                            }
                        }
                    }
                    ja.put("isfinish", isFinish);
                    ja.put("isError", isError);
                }
                ja.put("list", workerAnsers);
                ja.put("msg", isErrorMsg);
                ja.put("timetaken", System.currentTimeMillis() - b);
                return ja;
            } else if (joinPreSplit != null) {
                ShardRequester worker = new ShardRequester();
                // join.pre.split goes through sendRandomRequest; its result map is returned under
                // msg, and list is left empty.
                HashMap hashMap = worker.sendRandomRequest(networkCode, errorCode, params, list1);
                ja.put("code", errorCode.get());
                ja.put("networkcode", networkCode.get());
                ja.put("count", 0);
                ja.put("doccount", 0);
                ja.put("sharddebug", 0);
                ja.put("list", new JSONArray());
                ja.put("msg", hashMap);
                ja.put("timetaken", System.currentTimeMillis() - b);
                return ja;
            } else {

                if (logger.isDebugEnabled()) {
                    logger.info("topNparams:" + params.toString());
                }

                // facet.field names the output or grouping columns and facet.cross.fl names the
                // columns to compute stats for; a non-empty facet.cross.fl selects the group-by
                // branch.
                String[] facets = params.getParams("facet.field");
                String[] groupby = params.getParams("facet.cross.fl");
                // Set when the shard call returns, so the second logged figure is the time spent
                // turning the results into JSON.
                long middletime = 0L;
                if (groupby != null && groupby.length > 0) {
                    // Group by and export.path cannot be combined, so this returns code 6 before
                    // any shard is asked.
                    if (exportsetting != null) {
                        ja.put("code", 6);
                        ja.put("timetaken", System.currentTimeMillis() - b);
                        ja.put("msg", "group by can`t not use  export.path params");
                        return ja;
                    }

                    ShardRequester worker = new ShardRequester();
                    GroupByTopNResult summary = worker.crossGroupBy(isRunning,ismdrilljdbc, networkCode, errorCode, params, list1);
                    middletime = System.currentTimeMillis();
                    ja.put("code", errorCode.get());
                    ja.put("networkcode", networkCode.get());
                    ja.put("count", summary.recordCount.getCount());
                    ja.put("doccount", summary.topRecordCount.getDocCount());
                    ja.put("sharddebug", summary.topRecordCount.getShardDebug());
                    JSONArray list = new JSONArray();
                    Iterator itr = summary.list.iterator();
                    
                    while(itr.hasNext()) {
                        Aggregator aggregator = (Aggregator)itr.next();
                        JSONObject group = new JSONObject();
                        JSONObject stat = new JSONObject();

                        // Group value i belongs to facet column i, and the stats are keyed by stat
                        // column position, with DocValues2.DEFAULT_STAT_VALUE passed to each
                        // getter.
                        for(int item = 0; item < facets.length; ++item) {
                            group.put(facets[item], aggregator.getGroupValue(item));
                        }

                        for(int item = 0; item < groupby.length; ++item) {
                            JSONObject value = new JSONObject();
                            value.put("avg", aggregator.getAvg(item, DocValues2.DEFAULT_STAT_VALUE));
                            value.put("max", aggregator.getMax(item, DocValues2.DEFAULT_STAT_VALUE));
                            value.put("min", aggregator.getMin(item, DocValues2.DEFAULT_STAT_VALUE));
                            value.put("sum", aggregator.getSum(item, DocValues2.DEFAULT_STAT_VALUE));
                            value.put("count", aggregator.getCount(item, DocValues2.DEFAULT_STAT_VALUE));
                            stat.put(groupby[item], value);
                        }

                        JSONObject item1 = new JSONObject();
                        item1.put("ydballcount", aggregator.getTotalCount());
                        item1.put("groupby", group);
                        item1.put("stat", stat);
                        list.put(item1);
                    }

                    ja.put("list", list);
                } else {
                    ShardRequester worker = new ShardRequester();
                    CrossSelectResult summary = worker.crossSelect(networkCode, errorCode, params, list1);
                    middletime = System.currentTimeMillis();
                    ja.put("code", errorCode.get());
                    ja.put("networkcode", networkCode.get());
                    ja.put("count", summary.recordCount.getDocCount());
                    ja.put("doccount", summary.recordCount.getDocCount());
                    ja.put("sharddebug", summary.recordCount.getShardDebug());
                    JSONArray list = new JSONArray();
                    Iterator itr = summary.termValues.iterator();
                    
                    while(itr.hasNext()) {
                        TopNTermValue topValue = (TopNTermValue)itr.next();
                        JSONObject item = new JSONObject();

                        // Rows that are null or shorter than the facet list are padded: with
                        // facets a and b and a one-value row, b gets DocValues2.MISSING_VALUE_STR.
                        for(int index = 0; index < facets.length; ++index) {
                            if (topValue.row != null && topValue.row.length > index) {
                                item.put(facets[index], topValue.row[index]);
                            } else {
                                item.put(facets[index], DocValues2.MISSING_VALUE_STR);
                            }
                        }

                        list.put(item);
                    }

                    ja.put("list", list);
                }
                
                ja.put("timetaken", System.currentTimeMillis() - b);
                if (logger.isDebugEnabled()) {
                    logger.info("json timetaken " + (System.currentTimeMillis() - b) + "@" + (System.currentTimeMillis() - middletime));
                }

                return ja;
            }
        }
    }

    /**
     * Part of every cache key below, so incrementing it leaves the old entries unmatched and the
     * next lookup loads afresh.
     */
    static AtomicLong refreshCount = new AtomicLong(0L);
    public static void incrementRefreshCount(){
        refreshCount.incrementAndGet();
    }
    /**
     * Shared by both cached lookups; the leading 10 or 2 in each key keeps stats entries and
     * existence entries apart.
     */
    private static AsyncGet.CachePool asyncCache = new AsyncGet.CachePool(2,10240,1200,"existsPationscheck");
    @SneakyThrows
    public static LinkedHashMap<String, YdbTaskInfo.ShardStat> loadShardStats(String path){
        List key = Arrays.asList(new Serializable[]{10,path,refreshCount.get()});
        LinkedHashMap ret =(LinkedHashMap)AsyncGet.async(asyncCache,key,new ShardStatLoader(path));
        // Handed back as a new LinkedHashMap holding the same entries in the same order.
        return new LinkedHashMap(ret);
    }
    @SneakyThrows
    private static boolean partitionExists(String path){
        List key = Arrays.asList(new Serializable[]{2,path,refreshCount.get()});
        return (Boolean)AsyncGet.async(asyncCache,key,new PartitionExistsLoader(path));
    }

    /**
     * A path containing ydb_default_partion always counts as present and is created if it is
     * missing; any other path reports what the Hadoop FileSystem says.
     */
    @SneakyThrows
    public static boolean checkPartitionPath(String path) {
        FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
        Boolean isExists = fs.exists(new Path(path));
        if (path.indexOf("ydb_default_partion") >= 0) {
            if (!isExists) {
                fs.mkdirs(new Path(path));
            }
            return true;
        } else {
            return isExists;
        }
    }
    /**
     * -1 means not loaded yet. The first caller loads it from UniqConfig under cacheLock,
     * re-checking inside the lock so that concurrent callers load it once. A configured value of
     * zero or below leaves it unloaded, so later calls load it again.
     */
    public static AtomicLong partitionsCount = new AtomicLong(-1L);
    private static Object cacheLock = new Object();
    public static long getPartitionsCount(){
        if(partitionsCount.get()<=0L){
            synchronized (cacheLock){
                if(partitionsCount.get()<=0L){
                    partitionsCount.set(UniqConfig.INSTANCE().getYdbPartionsCache());
                }
            }
        }
        return partitionsCount.get();
    }


    /**
     * forcerefresh bumps the refresh counter first, so this check and later cached lookups for any
     * path miss the cache.
     */
    public static boolean checkPartition(String path, boolean forcerefresh) {
        if(forcerefresh){

        	incrementRefreshCount();
        }
        return partitionExists(path);

    }

    /**
     * Returns one host:port:processId string per worker the managers report. When the counted
     * workers differ from ExecutorStats' count, the gap between that count and the length of the
     * manager list is compared with YdbworkFailCount. For example, expecting 10 with 7 entries
     * gives a gap of 3, which with an allowed count of 2 reports a work_count warning and throws.
     */
    @SneakyThrows
    public static List<String> listWorkers() {
    	
    List nodeinfo = DownloadServlet.getManagers();
    if (logger.isDebugEnabled()) {
        logger.info("ManagerInfo " + nodeinfo.toString());
    }
    int ydbworkernumberint = DownloadServlet.countWorkers(nodeinfo);
    if(ydbworkernumberint!=ExecutorStats.getWorkerCount()){
	    
	    int workNumberFailCountInt=		Math.abs(ExecutorStats.getWorkerCount()-nodeinfo.size());
	    logger.info("ManagerInfo " + nodeinfo.toString());
	    logger.info("WORK COUNT " + ydbworkernumberint + "@" + ExecutorStats.getWorkerCount());
    	if(workNumberFailCountInt > UniqConfig.INSTANCE().YdbworkFailCount() ){
    		logger.info("WORK COUNT EROOR " + ydbworkernumberint + "@" + ExecutorStats.getWorkerCount());
    		IOException e = new IOException("you have worker didn`t start, WORK COUNT " + ydbworkernumberint + "@" + ExecutorStats.getWorkerCount());
            HeartBeatRunTimeWarnExceptions.reportException("work_count", e);
            throw e;
    	}

    }

	ArrayList<String> mlist = new ArrayList<String>();
	    for(YdbWorkInfo info :(List<YdbWorkInfo>) nodeinfo){

			mlist.add( info.localip+":"+info.port+":"+info.processId );

	    }
    return mlist;
    }
}
