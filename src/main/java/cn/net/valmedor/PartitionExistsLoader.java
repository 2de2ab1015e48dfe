/*
 * Callable for the partition-existence cache: it asks YdbApi.checkPartitionPath about one path and
 * wraps the answer, with YdbApi's partitions count, in an AsyncGet.AsyncValue.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.AsyncGet;

import java.util.concurrent.Callable;

final class PartitionExistsLoader implements Callable{
    final String path;
    PartitionExistsLoader(final String p) {
        this.path = p;
    }

    public AsyncGet.AsyncValue checkExists(){

       Boolean res =YdbApi.checkPartitionPath(path);

        return new AsyncGet.AsyncValue(res,YdbApi.getPartitionsCount());
    }
    @Override
    public Object call() {
        return checkExists();
    }
}
