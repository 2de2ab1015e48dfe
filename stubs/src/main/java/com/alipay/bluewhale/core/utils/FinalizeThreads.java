package com.alipay.bluewhale.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the maker's com.alipay.bluewhale.core.utils.FinalizeThreads (its cluster code,
 * served by no registry): the one daemon thread that closes released resources off the caller's
 * thread.
 */
public class FinalizeThreads {
	private static final ExecutorService POOL = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "FinalizeThreads");
					t.setDaemon(true);
					return t;
				}
			});

	public static ExecutorService getPool() {
		return POOL;
	}
}
