/*
 * Adapts a Runnable to a Callable so it can be submitted to the pool; each call returns a new
 * Object, and a runtime exception from the task propagates out of call.
 */
package cn.net.valmedor;

import java.util.concurrent.Callable;

class RunnableCallable  implements Callable<Object> {
    final Runnable task;
    final DocValuesTaskRunner owner;
    RunnableCallable(DocValuesTaskRunner owner,  Runnable task){
        this.owner=owner;
        this.task=task;
    }
    @Override
    public Object call() {
        task.run();
        return new Object();
    }
}
