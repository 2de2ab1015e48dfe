/*
 * Stores small binary payloads in an archive written by IndexVersionFdtWriter and reads them back
 * by the identifier that its save call returns. Base64 wrappers take JSON on the way in and give
 * plain text on the way out. Reads, writes and flushes all share writerLock, so none of them
 * overlap. Flushing runs off a minute-keyed cache: each write puts a key, and the cache's expiry
 * calls sync. sync flushes the writer and queues PutMinuteKey to put a fresh key, so flushes keep
 * recurring until no write has happened for 24 hours.
 */
package cn.net.zalsaza.ydb.handle.smallfile;

import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.ExpiryListener;
import cn.net.valmedor.IndexVersionFdtReader;
import cn.net.valmedor.IndexVersionFdtWriter;
import cn.net.valmedor.ObjectCache;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import java.util.Base64;

import org.apache.log4j.Logger;

public class SmallFile
{
	static Logger LOG = Logger.getLogger("zalsaza.SmallFile");

	private static IndexVersionFdtWriter writer = null;
	private static IndexVersionFdtWriter writerflush = null;
	static Object writerLock = new Object();
	static AtomicLong times = new AtomicLong(0);

	/**
	 * Uses the MIME decoder, which skips characters outside the Base64 alphabet such as line
	 * breaks. It returns JSON with "type" fixed to "base64", "archive" holding the identifier from
	 * write, and "size" as the decoded byte count.
	 */
	public static String writeBase64(String legger) throws IOException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", "base64");

		byte[] buffer = Base64.getMimeDecoder().decode(legger);

		String ret = SmallFile.write(buffer);

		jsonObject.put("archive", ret);
		jsonObject.put("size", buffer.length);
		return jsonObject.toString();
	}

	/**
	 * Clock time in milliseconds of the latest write; sync compares it against the 24-hour window.
	 */
	static AtomicLong LAST_TS = new AtomicLong(0);

	public static String write(byte[] ll)
	{
		synchronized (writerLock)
		{
			// Built on the first write only, and inside writerLock, so concurrent first writes
			// still create a single writer.
			if (writer == null)
				writer = new IndexVersionFdtWriter(UniqConfig.INSTANCE().ydbSmallFile() + "/archive");

			LAST_TS.set(MillisecondClock.CLOCK.now());
			// Minute-resolution key: writes at 14:05:10 and at 14:05:50 both produce a key ending
			// in "1405", so they land on one cache entry, each with a fresh value from times.
			String dataTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(MillisecondClock.CLOCK.now()));
			SmallFile.Lazy.LAZY().sync.put(dataTime,String.valueOf(times.incrementAndGet()));
			// Records that a writer exists; until the first write, sync never flushes.
			writerflush = writer;

			// The writer may switch files before saving, and the string that save returns is the
			// identifier later passed to read.
			writer.rollIfNeeded();
			return writer.save(ll);
		}
	}

	public static void sync()
	{
		boolean flush = false;
		synchronized (writerLock){
			// Example: if the last write was 25 hours ago, now minus LAST_TS is 90,000,000, which
			// is above 86,400,000. Nothing is flushed and no new key is queued, which ends the
			// expiry cycle until the next write.
			if(writerflush==null || MillisecondClock.CLOCK.now() - LAST_TS.get() > 86400_000){
				//超过24H没有写入，就不必进行SYNC,IO压力
				flush = false;
			}else{
				flush = true;
			}
		}

		if(flush) {
			// Runs on the single-thread pool and puts the next minute key, whose expiry later
			// calls sync again.
			SmallFile.Lazy.LAZY().cleanThreadDirectory.submit(new SmallFile.PutMinuteKey());

			sync_real();
		}
	}

	/**
	 * Flushes the writer the last write used, under writerLock so it never overlaps a save. An
	 * IOException is logged and swallowed, and the method is only reached after sync has seen
	 * writerflush set.
	 */
	private static void sync_real()
	{
		synchronized (writerLock) {
			try {
				writerflush.flush();
			} catch (IOException e) {
				LOG.error("archive flush failed", e);
			}
		}
	}
	private static IndexVersionFdtReader READER = null;

	/**
	 * On failure it returns "null:debuginfo@" plus the diagnostic text gathered so far. That text
	 * is the whole JSON when "archive" is missing, the reader's error text when read returns null,
	 * and whatever was gathered when any Throwable is caught, JSON parse errors included.
	 */
	public static String readBase64(String p)
	{
		StringBuffer error = new StringBuffer();
		try
		{
			JSONObject jsonObject = new JSONObject(p);
			if (!jsonObject.has("archive"))
			{
				error.append(jsonObject.toString());
				return "null:debuginfo@" + error.toString();
			}

			byte[] content = SmallFile.read(
					jsonObject.getString("archive"), error);
			if (content == null)
			{
				return "null:debuginfo@" + error.toString();
			}

			String ret = Base64.getMimeEncoder().encodeToString(content);
			if (ret != null)
			{
				return ret;
			}
			else
			{
				error.append("encoder.encode null");
				return "null:debuginfo@" + error.toString();
			}
		}
		catch (Throwable ignored)
		{
			return "null:debuginfo@" + error.toString();
		}
	}

	/**
	 * Also takes writerLock, so a read waits for any save or flush in progress; the reader is
	 * created on the first read.
	 */
	public static byte[] read(String p, StringBuffer error)
	{
		synchronized (writerLock)
		{
			if (READER == null)
				READER = new IndexVersionFdtReader();
			return READER.readBytes(p, error);
		}
	}

	/**
	 * Process-wide holder, created on the first LAZY() call, for the single-thread
	 * "SmallFileWriter" pool and for the minute-key cache whose expiry drives sync.
	 */
	public static class Lazy {
		NamedThreadPool.AutoShutdownPool cleanThreadDirectory = NamedThreadPool.createWithName_PoolFix(1, "SmallFileWriter");
		/**
		 * Each entry's expiry calls SmallFile.sync() through SmallFile.Lazy.SyncOnExpiry.
		 */
		ObjectCache<String, String> sync = new ObjectCache<String, String>(
				new TimerPools("SmallFileWriter"), 60,
				new SmallFile.Lazy.SyncOnExpiry(this));

		private static Object LOCK = new Object();
		private static SmallFile.Lazy LAZYY = null;

		public static SmallFile.Lazy LAZY() {
			synchronized (LOCK) {
				if (LAZYY == null)
					LAZYY = new SmallFile.Lazy();
				return LAZYY;
			}
		}

		static class SyncOnExpiry implements ExpiryListener<String, String> {
			final SmallFile.Lazy outer;

			SyncOnExpiry(SmallFile.Lazy this$0) {
				outer = this$0;
			}

			@Override
			public void expire(String key, String value) {
				SmallFile.LOG.info("SmallFile.sync_real:" + key + "," + value);
				SmallFile.sync();
			}

			@Override
			public void commit() {

			}
		}
	}

	/**
	 * Task that puts a key for the current minute so the expiry-driven sync loop continues.
	 * getStartTs reports the time run began, or the current time if run has not started yet.
	 */
	static final class PutMinuteKey extends NamedThreadPool.RunWithName {
		AtomicLong ts = new AtomicLong(-1);

		@Override
		public long getStartTs() {
			return ts.get() > 0 ? ts.get() : MillisecondClock.CLOCK.now();
		}

		@Override
		public void run() {
			ts.set(MillisecondClock.CLOCK.now());
			String dataTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(MillisecondClock.CLOCK.now()));
			SmallFile.Lazy.LAZY().sync.put(dataTime, String.valueOf(SmallFile.times.incrementAndGet()));
		}

		@Override
		public int timetout() {
			// Three days counted in seconds: 3 × 24 × 60 × 60 = 259,200.
			return 3 * 24 * 60 * 60; //3天
		}

		@Override
		public String debugmsg() {
			return "smallfile";
		}
	}
}
