/*
 * Static, process-wide record of worker ids and worker counts. Writers hold the shared lock.
 * addWorkerId appends to the private list and then publishes a fresh copy as the snapshot, so
 * getWorkerIds and localAddress read without locking, and a list already handed out is never
 * changed by later additions here. The two counts sit in atomic references that setCounts writes
 * together, though readers fetch each one on its own.
 */
package cn.net.valmedor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class WorkerRegistry {
    private static ArrayList<Integer> workerIds = new ArrayList();
    private static AtomicReference<ArrayList<Integer>> workerIdsSnapshot = new AtomicReference(new ArrayList());
    private static Object lock = new Object();
    private static AtomicReference<Integer> activeWorkers = new AtomicReference(Integer.valueOf(0));
    private static AtomicReference<Integer> totalWorkers = new AtomicReference(Integer.valueOf(0));

    public WorkerRegistry() {
    }

    public static void setCounts(int total, int active) {
        synchronized(lock) {
            totalWorkers.set(Integer.valueOf(total));
            activeWorkers.set(Integer.valueOf(active));
        }
    }

    public static void addWorkerId(int num) {
        synchronized(lock) {
            workerIds.add(Integer.valueOf(num));
            workerIdsSnapshot.set(new ArrayList(workerIds));
        }
    }

    public static Integer getTotalWorkers() {
        return totalWorkers.get();
    }

    public static Integer getActiveWorkers() {
        return activeWorkers.get();
    }

    public static ArrayList<Integer> getWorkerIds() {
        return workerIdsSnapshot.get();
    }

    /**
     * The worker ids served at this address, as the heartbeats list them (the same shared
     * snapshot as getWorkerIds).
     */
    public static ArrayList<Integer> localAddress() {
        return getWorkerIds();
    }
}
