/*
 * Builds, on each call, a new AsyncValue around an empty OrdValueEntry array sized by the
 * configured docValuesMaxOrd. DefaultDocValues passes it to AsyncGet as the creator of a string
 * field's ordinal-to-string cache.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.concurrent.Callable;

class AsyncValueFactory implements Callable
{
    final DefaultDocValues owner;

    AsyncValueFactory(final DefaultDocValues owner) {
        this.owner = owner;
    }

    public AsyncValue createAsyncValue() {
        return new AsyncValue(new OrdValueEntry[UniqConfig.INSTANCE().docValuesMaxOrd().intValue()], Long.MAX_VALUE);
    }

    @Override
    public Object call() {
        return this.createAsyncValue();
    }
}
