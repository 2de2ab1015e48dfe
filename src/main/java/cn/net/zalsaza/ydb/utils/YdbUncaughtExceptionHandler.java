/*
 * Logs each exception that ends a thread, with the thread's name, and reports it to
 * HeartBeatRunTimeWarnExceptions; when built with a reference, it also stores the latest non-null
 * one there.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class YdbUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static Logger LOG = Logger.getLogger("zalsaza.YdbUncaughtExceptionHandler");
	AtomicReference<Throwable> error;
	public YdbUncaughtExceptionHandler() {

	}

	public YdbUncaughtExceptionHandler(AtomicReference<Throwable> error) {
		this.error = error;
	}

	public void uncaughtException(Thread t, Throwable e) {
		if(error!=null&&e!=null){
			error.set(e);
		}
		LOG.error("YdbUncaughtExceptionHandler:"+logmsg(t),e);
		HeartBeatRunTimeWarnExceptions.reportException("YdbUncaughtExceptionHandler", e);
	}

	/**
	 * Returns null for a null thread and an empty string when reading the name fails.
	 */
	public String logmsg(Thread t) {
		try {
			if (t == null) {
				return null;
			}
			return t.getName();
		} catch (Throwable e) {
			return "";
		}
	}
}
