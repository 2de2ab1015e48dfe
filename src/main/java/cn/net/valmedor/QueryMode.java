package cn.net.valmedor;

/**
 * The kind of request a worker thread is serving; BlockStatsUtil counts per mode.
 */
public enum QueryMode {
	groupbylocal,
	selectTonNlocal,
	groupbySocket,
	selectTonNSocket;
}
