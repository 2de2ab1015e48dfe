package cn.net.zalsaza.ydb.core.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * System resources of this process for the monitor heartbeat: open and allowed file descriptors,
 * live threads, system load, free and total physical memory; and the output of small shell
 * commands (such as "ulimit -n"), cached per command.
 */
public class OSUtils {
	private static Logger LOG = Logger.getLogger("zalsaza.OSUtils");

	/** Names of the getStat() slots, in order. */
	public static final String[] STAT_NAMES = { "openfiles", "maxfiles", "threads", "loadavg100", "freemem_mb", "totalmem_mb" };

	/**
	 * The slots named by STAT_NAMES; -1 where the platform does not tell. The load average is
	 * times 100 so it fits a long.
	 */
	public static long[] getStat() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		double load = os.getSystemLoadAverage();
		long[] stat = { -1, -1, ManagementFactory.getThreadMXBean().getThreadCount(), load < 0 ? -1 : (long) (load * 100), -1, -1 };
		if (os instanceof com.sun.management.UnixOperatingSystemMXBean) {
			com.sun.management.UnixOperatingSystemMXBean unix = (com.sun.management.UnixOperatingSystemMXBean) os;
			stat[0] = unix.getOpenFileDescriptorCount();
			stat[1] = unix.getMaxFileDescriptorCount();
		}
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
			stat[4] = sun.getFreeMemorySize() / (1024 * 1024);
			stat[5] = sun.getTotalMemorySize() / (1024 * 1024);
		}
		return stat;
	}

	/** Adds the slots to a heartbeat key-value log, keys "os_<name>_lyn". */
	public static void getStat(LinkedHashMap<String, String> kvs) {
		long[] stat = getStat();
		for (int i = 0; i < stat.length; i++) {
			kvs.put("os_" + STAT_NAMES[i] + "_lyn", String.valueOf(stat[i]));
		}
	}

	/** "name:value" pairs of a getStat() array, comma separated. */
	public static String PrintStat(long[] stat) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < stat.length && i < STAT_NAMES.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(STAT_NAMES[i]).append(":").append(stat[i]);
		}
		return sb.toString();
	}

	private static final ConcurrentHashMap<String, Object[]> CMD_CACHE = new ConcurrentHashMap<String, Object[]>();

	/**
	 * The trimmed output of cmd run by /bin/sh, reused for cacheMs milliseconds. A failure gives
	 * "error:" and its message, also cached, so a missing shell is not retried on every heartbeat.
	 */
	public static String getCmdInfo(String cmd, long cacheMs) {
		Object[] hit = CMD_CACHE.get(cmd);
		long now = System.currentTimeMillis();
		if (hit != null && now - (Long) hit[0] < cacheMs) {
			return (String) hit[1];
		}
		String out;
		try {
			Process p = new ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true).start();
			InputStream in = p.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			p.waitFor();
			out = buf.toString().trim();
		} catch (Throwable e) {
			LOG.info("getCmdInfo " + cmd, e);
			out = "error:" + e.getMessage();
		}
		CMD_CACHE.put(cmd, new Object[] { now, out });
		return out;
	}
}
