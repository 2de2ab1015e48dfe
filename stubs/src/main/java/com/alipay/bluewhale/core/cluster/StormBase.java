package com.alipay.bluewhale.core.cluster;

import java.io.Serializable;

/**
 * Stand-in for the maker's Storm cluster code (com.alipay.bluewhale.core), which no registry serves: the project only passes it through StormClusterState, so it holds just the data Storm keeps.
 * A running topology: its name, start time in seconds and status.
 */
public class StormBase implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String stormName;
	public final int launchTimeSecs;
	public final StormStatus status;

	public StormBase(String stormName, int launchTimeSecs, StormStatus status) {
		this.stormName = stormName;
		this.launchTimeSecs = launchTimeSecs;
		this.status = status;
	}
}
