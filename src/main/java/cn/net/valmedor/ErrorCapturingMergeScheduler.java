/*
 * Concurrent merge scheduler that keeps the latest merge failure so the caller can inspect it
 * after merging; MergeTask clears it before a merge and takes it afterwards.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbUncaughtExceptionHandler;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.store.Directory;

public class ErrorCapturingMergeScheduler extends ConcurrentMergeScheduler {
	AtomicReference<Throwable> lastError=new AtomicReference<Throwable>(null);

	public Throwable takeError() {
		// Reads and clears in one atomic step, so each stored error is handed out once.
		return lastError.getAndSet(null);
	}

	public void clearError() {
		lastError.set(null);
	}

	@Override
	protected void handleMergeException(Directory dir, Throwable exc) {
		lastError.set(exc);

		super.handleMergeException(dir, exc);
	}


	@Override
	protected synchronized MergeThread getMergeThread(
			IndexWriter writer, MergePolicy.OneMerge merge) {
		MergeThread thread = new MergeThread(writer, merge);
		thread.setDaemon(true);
		// Threads are daemons whose names carry the configured priority and a running count, and
		// they pass uncaught exceptions into lastError through the handler.
		int pri = UniqConfig.INSTANCE().getLuceneMgerger_pro();
		thread.setName("Lucene Merge Thread " +pri+" #"
				+ mergeThreadCount++);
		thread.setUncaughtExceptionHandler(new YdbUncaughtExceptionHandler(lastError));
		if(thread.getPriority() != pri )
		{
			thread.setPriority(pri);
		}
		return thread;
	}

}
