/*
 * Receives the finished AsyncValue for a cache key and stores it in the leaf reader's field cache;
 * when the reader is null nothing is stored.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.AsyncGet.callbackRef;

final class FieldCacheCallback implements callbackRef {
	final YdbLeafReader reader;

	FieldCacheCallback(YdbLeafReader reader) {
		this.reader = reader;
	}

	public void last(Object key, AsyncValue futureRef) {
		if (reader != null) {
			this.reader.setFieldCache(key, futureRef);
		}
		return;
	}
}
