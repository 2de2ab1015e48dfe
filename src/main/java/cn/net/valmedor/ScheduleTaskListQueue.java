package cn.net.valmedor;

/**
 * Timing of the scheduled merge tasks: a merge appends its sources through a window that lags
 * mergerOffset time-window steps behind the current one, so files still being written are left
 * to the next run.
 */
public class ScheduleTaskListQueue {
	public static final long mergerOffset = 1;
}
