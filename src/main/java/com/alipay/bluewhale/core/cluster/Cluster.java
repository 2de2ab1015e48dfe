package com.alipay.bluewhale.core.cluster;

import java.util.Map;

/**
 * Stand-in for the cluster factory of the maker's Storm fork. The distributed mode keeps its state
 * in ZooKeeper through the maker's Storm cluster code, which is not available here: the stand-in
 * keeps the settings and refuses to build the state, naming the mode that does run
 * (ydb.green.mode: true, which UniqConfig.getCluster() serves with YdbSingleNodeClusterState).
 */
public class Cluster {

	/** The connection settings of a distributed cluster state (storm.zookeeper.* keys). */
	public static class DistributedClusterState {
		public final Map conf;

		DistributedClusterState(Map conf) {
			this.conf = conf;
		}
	}

	public static DistributedClusterState mk_distributed_cluster_state(Map conf) {
		return new DistributedClusterState(conf);
	}

	public static StormClusterState mk_storm_cluster_state(DistributedClusterState state) {
		throw new UnsupportedOperationException("the distributed cluster state (ZooKeeper "
				+ state.conf.get("storm.zookeeper.servers") + ") is the maker's Storm cluster and is not part of this build;"
				+ " set ydb.green.mode: true in storm.yaml and ydb.yaml for the single-node state");
	}
}
