package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.GroupBucket;
import cn.net.valmedor.GroupKey;
import cn.net.valmedor.KeyContext;
import cn.net.valmedor.SortParser;

public class GroupByMap$GroupHashMapVal {
	private GroupBucket treeval;

	public GroupBucket getval() {
		return treeval;
	}

	public GroupByMap$GroupHashMapVal(GroupBucket treeval) {
		super();
		this.treeval = treeval;
	}

	/**
	 * 替换值并清除已缓存的 key
	 */
	public void reset(GroupBucket treeval) {
		this.treeval = treeval;
		this.treekeyMake = null;
	}

	private GroupByMap$GroupTreeKey treekeyMake = null;

	/**
	 * The tree key is built once and cached. Later calls return it unchanged even when given
	 * another key or parser, until reset clears it.
	 */
	public GroupByMap$GroupTreeKey getkey(GroupKey regionResultKey,
			SortParser sortNnamed) {
		if (treekeyMake == null) {
			treekeyMake = new GroupByMap$GroupTreeKey(regionResultKey,
					sortNnamed.toSortValues(new KeyContext(
							regionResultKey.values, treeval.count, treeval.values)));

		}
		return treekeyMake;
	}

}
