/*
 * Tests AsyncGet.async over a CachePool: a key's value is loaded once and reused while fresh,
 * loaded again once it has expired, served stale while a background reload runs, and not cached
 * when the loader throws. Each test builds its own pool under its own name. Each loader counts its
 * calls in a shared AtomicInteger, so the value returned also tells which load produced it.
 */
package cn.net.zalsaza.ydb.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AsyncGetTest {
	/** A loader counting its loads; each value is fresh for freshMs, served while stale for graceMs. */
	static Callable<AsyncGet.AsyncValue> loader(final AtomicInteger loads, final long freshMs, final long graceMs) {
		return new Callable<AsyncGet.AsyncValue>() {
			@Override
			public AsyncGet.AsyncValue call() {
				// The value is the load count after this call, so a result of 2 proves that a
				// second load ran.
				return new AsyncGet.AsyncValue(loads.incrementAndGet(), freshMs, graceMs);
			}
		};
	}

	@Test
	public void computedOnceServedWhileFreshRecomputedAfterExpiry() throws Exception {
		AsyncGet.CachePool pool = new AsyncGet.CachePool(2, 16, 600, "AsyncGetTest");
		AtomicInteger loads = new AtomicInteger();
		assertEquals(1, AsyncGet.async(pool, "k", loader(loads, 300, 300)));
		// The second loader is never called: the value of the first load is returned while it is
		// fresh, so the count stays at 1.
		assertEquals(1, AsyncGet.async(pool, "k", loader(loads, 300, 300)));
		assertEquals(1, loads.get());
		// 500 ms passes the 300 ms freshness, and the next call is expected to return the new load
		// (2) directly.
		Thread.sleep(500);
		assertEquals(2, AsyncGet.async(pool, "k", loader(loads, 300, 300)));
		assertEquals(2, loads.get());
	}

	@Test
	public void staleValueIsServedWhileItReloadsInTheBackground() throws Exception {
		AsyncGet.CachePool pool = new AsyncGet.CachePool(2, 16, 600, "AsyncGetTestGrace");
		AtomicInteger loads = new AtomicInteger();
		assertEquals(1, AsyncGet.async(pool, "k", loader(loads, 200, 60000)));
		Thread.sleep(400);
		// past its freshness, within its grace: the old value at once, the new one loads meanwhile
		assertEquals(1, AsyncGet.async(pool, "k", loader(loads, 200, 60000)));
		// The stale call returns at once, so wait up to 5 s for the background load to run.
		long end = System.currentTimeMillis() + 5000;
		while (loads.get() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The count rises inside the loader, before the new value is stored, so give the store a
		// moment before reading.
		Thread.sleep(100);
		assertEquals(2, AsyncGet.async(pool, "k", loader(loads, 200, 60000)));
	}

	@Test
	public void aFailingLoadIsAnIOExceptionAndNotCached() throws Exception {
		AsyncGet.CachePool pool = new AsyncGet.CachePool(2, 16, 600, "AsyncGetTestFail");
		try {
			AsyncGet.async(pool, "k", new Callable<AsyncGet.AsyncValue>() {
				@Override
				public AsyncGet.AsyncValue call() throws Exception {
					throw new IllegalStateException("load failed");
				}
			});
			// Reached only if async returned; the loader's IllegalStateException must surface as
			// an IOException.
			fail();
		} catch (IOException expected) {
		}
		AtomicInteger loads = new AtomicInteger();
		// A fresh loader on the same key gives 1, so the failed load left nothing in the pool.
		assertEquals(1, AsyncGet.async(pool, "k", loader(loads, 60000, 60000)));
	}
}
