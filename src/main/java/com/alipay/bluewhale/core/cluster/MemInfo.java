package com.alipay.bluewhale.core.cluster;

/**
 * Heap memory of this JVM as the heartbeats and the GC check read it.
 */
public class MemInfo {

	/**
	 * Percent of the maximum heap not in use: (max - (total - free)) * 100 / max. Memory the JVM
	 * has not yet claimed from the system counts as free.
	 */
	public static double getFreePercent() {
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		long used = rt.totalMemory() - rt.freeMemory();
		return (max - used) * 100d / max;
	}

	/**
	 * The heap figures divided by div (1048576 gives MB), e.g. "max:4096,total:512,free:300,used:212,freepercent:94".
	 */
	public static String getInfo(int div) {
		Runtime rt = Runtime.getRuntime();
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		return "max:" + rt.maxMemory() / div + ",total:" + total / div + ",free:" + free / div + ",used:" + (total - free) / div
				+ ",freepercent:" + (int) getFreePercent();
	}
}
