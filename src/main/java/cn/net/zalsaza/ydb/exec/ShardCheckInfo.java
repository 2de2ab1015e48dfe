package cn.net.zalsaza.ydb.exec;

/**
 * The consecutive-failure counter of the shard check (missing executor shards); it counts as
 * GcLiveInfo does, kept apart so each check has its own count.
 */
public class ShardCheckInfo extends GcLiveInfo {
}
