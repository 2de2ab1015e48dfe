package com.alipay.bluewhale.core.task.heartbeat;

import java.io.Serializable;

/**
 * Stand-in for the maker's Storm cluster code (com.alipay.bluewhale.core), which no registry serves: the project only passes it through StormClusterState, so it holds just the data Storm keeps.
 * A task heartbeat: when it beat and how long the task has been up, in seconds.
 */
public class TaskHeartbeat implements Serializable {
	private static final long serialVersionUID = 1L;
	public final int timeSecs;
	public final int uptimeSecs;

	public TaskHeartbeat(int timeSecs, int uptimeSecs) {
		this.timeSecs = timeSecs;
		this.uptimeSecs = uptimeSecs;
	}
}
