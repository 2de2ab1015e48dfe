/*
 * Adapts a Runnable to a Callable for submitAndWait, returning a fresh Object once the Runnable
 * finishes.
 */
package cn.net.valmedor;

import java.util.concurrent.Callable;

class RunnableCallable2<T> implements Callable<T> {
	final Runnable r;
	final DocValuesCaches self;
	RunnableCallable2(DocValuesCaches self,Runnable r) {
		this.self = self;
		this.r = r;
	}
	@Override
	public T call() {
		r.run();
		return (T) new Object();
	}
}
