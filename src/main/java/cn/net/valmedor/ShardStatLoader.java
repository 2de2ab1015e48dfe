/*
 * Callable for the shard-stat cache: it reads one path's stats with PartitionStatReader and wraps
 * them, with YdbApi's partitions count, in an AsyncGet.AsyncValue.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.AsyncGet;

import java.util.concurrent.Callable;

final class ShardStatLoader implements Callable{
    final String path;
    ShardStatLoader(final String p) {
        this.path = p;
    }

    public AsyncGet.AsyncValue loadStats(){
        return new AsyncGet.AsyncValue(PartitionStatReader.read(path),YdbApi.getPartitionsCount());
    }
    @Override
    public Object call() {
        return loadStats();
    }
}
