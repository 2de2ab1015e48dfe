/*
 * Wraps one select stage-two merge request as a Callable that a pool can run. execute copies the
 * given params and adds the merger stage name, this task's index, all worker hosts and one
 * randomly picked host. It then sends the request to that host alone through the ShardRequester.
 * The error and network code references are supplied by the caller, so tasks that share them
 * report into the same two values.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.common.params.ModifiableSolrParams;

class SelectStage2Task implements Callable {
    final ModifiableSolrParams params;
    final int index;
    final WorkerHostList workers;
    final AtomicReference errorCode;
    final AtomicReference networkCode;
    final NamedThreadPool.AutoShutdownPool pool;
    final ShardRequester queryRunner;

    SelectStage2Task(ShardRequester queryRunner, ModifiableSolrParams params, int index, WorkerHostList workers, AtomicReference errorCode, AtomicReference networkCode, NamedThreadPool.AutoShutdownPool pool) {
        this.queryRunner = queryRunner;
        this.params = params;
        this.index = index;
        this.workers = workers;
        this.errorCode = errorCode;
        this.networkCode = networkCode;
        this.pool = pool;
    }

    public ArrayList<Object> execute() throws Exception {
        // Copying first keeps the task-specific keys out of the params instance the caller passed
        // in, which other tasks may share.
        ModifiableSolrParams processParam = new ModifiableSolrParams(this.params);
        processParam.set("ydb.http.merger", new String[]{"select_stage2"});
        processParam.set("ydb.http.merger.index", this.index);
        processParam.set("ydb.http.merger.workerlist", this.workers.items.toArray(new String[this.workers.items.size()]));
        // This host is both recorded in the params and used as the sole request target.
        String host = this.workers.pickRandom();
        processParam.set("ydb.http.merger.host", new String[]{host});
        ArrayList<Object> rlist = new ArrayList();

        try {
            rlist = this.queryRunner.sendRequestToShards(this.networkCode, this.errorCode, processParam, Arrays.asList(new String[]{host}), this.index, this.pool);
        } catch (Throwable e) {
            // On any failure, including Errors, the shared error code becomes "1" before the cause
            // is rethrown wrapped in an Exception.
            this.errorCode.set("1");
            throw new Exception(e);
        }

        return rlist;
    }

    @Override
    public Object call() throws Exception {
        return this.execute();
    }
}
