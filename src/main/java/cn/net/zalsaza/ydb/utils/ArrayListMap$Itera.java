package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.GroupKey;

/**
 * Callback that ArrayListMap.each invokes once per entry. It is never invoked for an empty map.
 */
public interface ArrayListMap$Itera<V> {
	public void each(GroupKey key, V val);
}
