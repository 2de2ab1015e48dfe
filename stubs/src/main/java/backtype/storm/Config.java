package backtype.storm;

/**
 * Stand-in for the configuration keys of the maker's Storm fork (backtype.storm.Config): only the
 * keys the project reads. The values are the key names Storm uses in storm.yaml.
 */
public class Config {
	/** List (or comma-separated string) of the ZooKeeper hosts. */
	public static final String STORM_ZOOKEEPER_SERVERS = "storm.zookeeper.servers";
	/** Port shared by the ZooKeeper hosts. */
	public static final String STORM_ZOOKEEPER_PORT = "storm.zookeeper.port";
}
