package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;

/**
 * Index locations: UniqConfig.TableBasePath()/table/partition/shard.
 */
public class PartitionPath {

	public static String tablePath(String table) {
		return UniqConfig.INSTANCE().TableBasePath() + "/" + table;
	}

	public static String partitionPath(String table, String partition) {
		return tablePath(table) + "/" + partition;
	}

	public static String shardPath(String table, String partition, int shard) {
		return partitionPath(table, partition) + "/" + shard;
	}

	/** YdbApi's name for partitionPath. */
	public static String buildPath(String table, String partition) {
		return partitionPath(table, partition);
	}

	/** The shard an import reader writes: reader i writes shard i. */
	public static String of(String table, String partition, int readerIndex) {
		return shardPath(table, partition, readerIndex);
	}
}
