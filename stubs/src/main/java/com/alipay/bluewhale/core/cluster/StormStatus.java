package com.alipay.bluewhale.core.cluster;

import java.io.Serializable;

/**
 * Stand-in for the maker's Storm cluster code (com.alipay.bluewhale.core), which no registry serves: the project only passes it through StormClusterState, so it holds just the data Storm keeps.
 * A topology status such as "active" or "inactive".
 */
public class StormStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String status;

	public StormStatus(String status) {
		this.status = status;
	}
}
