package com.alipay.bluewhale.core.daemon.supervisor;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the maker's Storm cluster code (com.alipay.bluewhale.core), which no registry serves: the project only passes it through StormClusterState, so it holds just the data Storm keeps.
 * What a supervisor heartbeat reports: its host, its worker ports and when it beat.
 */
public class SupervisorInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String hostName;
	public final List<Integer> workPorts;
	public final int timeSecs;

	public SupervisorInfo(String hostName, List<Integer> workPorts, int timeSecs) {
		this.hostName = hostName;
		this.workPorts = workPorts;
		this.timeSecs = timeSecs;
	}
}
