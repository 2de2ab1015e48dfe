package cn.net.zalsaza.ydb.utils;

public class GroupByMap$Lazy {
	LogRate monitorLog = new LogRate(6, 10);
	LogRate monitorLog2 = new LogRate(6, 10);

	private static Object LOCK = new Object();
	private static GroupByMap$Lazy LAZYY = null;

	/**
	 * Creates the shared instance on the first call. Every call synchronizes on LOCK.
	 */
	public static GroupByMap$Lazy LAZY() {
		synchronized (LOCK) {
			if (LAZYY == null) {
				LAZYY = new GroupByMap$Lazy();
			}
			return LAZYY;
		}
	}
}
