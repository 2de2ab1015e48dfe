/*
 * Builds the first-stage group-by request for one slice of workers and sends it to a single host
 * picked from that slice, returning that host's successful reply payloads. crossGroupBy creates
 * one per slice and runs them through parallelExecute; call only delegates to executeStage1.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.common.params.ModifiableSolrParams;

class GroupByStage1Worker implements Callable {
	
	  final ModifiableSolrParams p;
      final int id;
      final WorkerHostList w;
      final AtomicReference networkCode;
      final AtomicReference code;
      final AutoShutdownPool pool;
      final ShardRequester requester;
      
       GroupByStage1Worker(final ShardRequester requester, final ModifiableSolrParams p, final int id, final WorkerHostList w, 
      		 AtomicReference networkCode ,
       		 AtomicReference code,AutoShutdownPool pool)
      {
        this.requester=requester;
    	this.p=p;
        this.id = id;
        this.w = w;
        this.networkCode=networkCode;
        this.code=code;
        this.pool=pool;
      }
      
      public ArrayList<Object> executeStage1() throws Exception {
          // Copies p so the merger keys set here stay out of the params object that all the other
          // slices' workers share.
          ModifiableSolrParams p1=new ModifiableSolrParams(p);
          p1.set("ydb.http.merger", "groupby_stage1");
          p1.set("ydb.http.merger.index", id);
          // The whole slice goes into the request while only the picked host is contacted; these
          // keys are the ones mergeWorkerResults reads.
          String[] memo = this.w.items.toArray(new String[this.w.items.size()]);
          p1.set("ydb.http.merger.workerlist", memo);
          String random_work = this.w.pickRandom();
          p1.set("ydb.http.merger.host", new String[]{random_work});
          ArrayList<Object> ret = new ArrayList<Object>();
          try {
        	  ret = requester.sendRequestToShards(networkCode,code, p1, Arrays.asList(new String[]{random_work}),id, pool);
		}catch (Throwable e) {
			networkCode.set("1");
			throw new Exception(e);
		}
        return ret;
      }
      
      @Override
      public Object call() throws Exception {
        return executeStage1();
      }
}
