/*
 * Wraps a HashMap keyed by GroupKey behind put, get, remove, size and a callback walk, each, over
 * all entries; clear swaps in a new map with the same initial capacity. GroupByMap keeps its
 * merged group buckets here.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.GroupKey;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ArrayListMap<V> {
	private static Logger LOG = Logger.getLogger("zalsaza.ArrayListMap");

	HashMap<GroupKey, V> hashMap;
	int initmapSize;

	/**
	 * Calls call once per entry in the map's iteration order; an empty map returns before touching
	 * the entry set.
	 */
	public void each(ArrayListMap.Itera<? super V> call) {
		if (size() <= 0)
			return;
		for (Map.Entry<GroupKey, V> item : this.hashMap
				.entrySet()) {
			call.each(item.getKey(), item.getValue());
		}
	}

	public ArrayListMap(Class<V> refType, int size) {
		super();
		// Capacity is a third of the size hint with a floor of 256: size 1200 gives 400, size 300
		// gives 256. clear reuses the same figure.
		initmapSize = size / 3;
		hashMap = new HashMap<GroupKey, V>(Math.max(initmapSize, 256));
	}

	public final void clear() {
		hashMap = new HashMap<GroupKey, V>(Math.max(initmapSize, 256));
	}

	public final boolean put(GroupKey key, V val) {
		hashMap.put(key, val);
		return true;
	}

	public final V get(GroupKey key) {
		return this.hashMap.get(key);
	}

	public final V remove(GroupKey key) {
		return this.hashMap.remove(key);
	}

	public final int size() {
		return this.hashMap.size();
	}

	public final void maybeRebuild() {
		return;
	}

	public String printDebug() {
		return ",hashMap:" + hashMap.size();
	}

	public interface Itera<V> {
		public void each(GroupKey key, V val);
	}
}
