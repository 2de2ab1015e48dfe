package com.alipay.bluewhale.core.task.common;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the maker's Storm cluster code (com.alipay.bluewhale.core), which no registry serves: the project only passes it through StormClusterState, so it holds just the data Storm keeps.
 * Where a topology's tasks run: task id to "node:port".
 */
public class Assignment implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Map<Integer, String> taskToNodeport;

	public Assignment(Map<Integer, String> taskToNodeport) {
		this.taskToNodeport = taskToNodeport;
	}
}
