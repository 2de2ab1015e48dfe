package com.alipay.bluewhale.core.task.error;

import java.io.Serializable;

/**
 * Stand-in for the maker's Storm cluster code (com.alipay.bluewhale.core), which no registry serves: the project only passes it through StormClusterState, so it holds just the data Storm keeps.
 * An error a task reported, with the time in seconds.
 */
public class TaskError implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String error;
	public final int timSecs;

	public TaskError(String error, int timSecs) {
		this.error = error;
		this.timSecs = timSecs;
	}
}
