package com.alipay.bluewhale.core.callback;

/**
 * Stand-in for the maker's Storm cluster code (com.alipay.bluewhale.core), which no registry serves: the project only passes it through StormClusterState, so it holds just the data Storm keeps.
 * A callback the cluster state runs when watched data changes; the default does nothing.
 */
public class RunnableCallback implements Runnable {
	@Override
	public void run() {
	}
}
