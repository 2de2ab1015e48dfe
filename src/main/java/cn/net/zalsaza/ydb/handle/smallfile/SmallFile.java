package cn.net.zalsaza.ydb.handle.smallfile;

import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.IndexVersionFdtReader;
import cn.net.valmedor.IndexVersionFdtWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * Stores small binary files in a rolling archive. Writes, reads and flushes all share writerLock,
 * so they never overlap.
 */
public class SmallFile
{
	static Logger LOG = Logger.getLogger("zalsaza.SmallFile");

	private static IndexVersionFdtWriter writer = null;
	private static IndexVersionFdtWriter writerflush = null;
	static Object writerLock = new Object();
	static AtomicLong times = new AtomicLong(0);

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

	static AtomicLong LAST_TS = new AtomicLong(0);

	/**
	 * Creates the writer under the archive folder on the first write. Returns whatever save()
	 * gives back, which is the handle read() later takes.
	 */
	public static String write(byte[] ll)
	{
		synchronized (writerLock)
		{
			if (writer == null)
				writer = new IndexVersionFdtWriter(UniqConfig.INSTANCE().ydbSmallFile() + "/archive");

			// sync() compares against this stamp and skips flushing once no write has landed for
			// 24 hours.
			LAST_TS.set(MillisecondClock.CLOCK.now());
			String dataTime = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(MillisecondClock.CLOCK.now()));
			// The minute-stamped key expires later and its listener calls sync(). Writes within
			// the same minute share one key.
			SmallFile$Lazy.LAZY().sync.put(dataTime,String.valueOf(times.incrementAndGet()));
			// sync() flushes through writerflush, which stays null until the first write. Before
			// that, sync() does nothing.
			writerflush = writer;

			writer.rollIfNeeded();
			return writer.save(ll);
		}
	}

	public static void sync()
	{
		boolean flush = false;
		synchronized (writerLock){
			if(writerflush==null || MillisecondClock.CLOCK.now() - LAST_TS.get() > 86400_000){
				//超过24H没有写入，就不必进行SYNC,IO压力
				flush = false;
			}else{
				flush = true;
			}
		}

		if(flush) {
			// The task adds a new minute key, so flushing keeps coming back while writes continue.
			// The 24-hour check above stops it.
			SmallFile$Lazy.LAZY().cleanThreadDirectory.submit(new SmallFile$1());

			sync_real();
		}
	}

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
	 * Never throws. Every failure returns "null:debuginfo@" plus any collected error text. p must
	 * be JSON holding an "archive" key, as writeBase64 produces.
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

	public static byte[] read(String p, StringBuffer error)
	{
		synchronized (writerLock)
		{
			if (READER == null)
				READER = new IndexVersionFdtReader();
			return READER.readBytes(p, error);
		}
	}
}
