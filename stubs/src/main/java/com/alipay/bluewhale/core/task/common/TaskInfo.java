package com.alipay.bluewhale.core.task.common;

import java.io.Serializable;

/**
 * Stand-in for the maker's Storm cluster code (com.alipay.bluewhale.core), which no registry serves: the project only passes it through StormClusterState, so it holds just the data Storm keeps.
 * The component a task belongs to.
 */
public class TaskInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String componentId;

	public TaskInfo(String componentId) {
		this.componentId = componentId;
	}
}
