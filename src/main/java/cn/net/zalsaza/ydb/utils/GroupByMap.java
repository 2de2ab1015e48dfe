/*
 * Merges group buckets into a bounded top-N structure. Each GroupKey's merged GroupBucket lives in
 * hashMap, and a matching GroupTreeKey lives in one of 64 TreeMaps chosen by the key's hash. Tree
 * keys are ordered by the SortParser's sort values, then by the key's own numbers. update removes
 * a group's old tree key before re-merging, because the sort values change with the bucket. After
 * each merger pass, any tree grown past eachovermaxSize is cut to eachmaxSize by dropping its last
 * entries from both the tree and hashMap.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.GroupBucket;
import cn.net.valmedor.GroupKey;
import cn.net.valmedor.KeyContext;
import cn.net.valmedor.SortParser;
import cn.net.valmedor.StatsMerger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.solr.request.compare.UniqTypeNum;

public class GroupByMap {
	private static Logger LOG = Logger.getLogger("zalsaza.GroupByMap");

	ArrayList<TreeMap<GroupByMap.GroupTreeKey, Boolean>> treemap;
	ArrayListMap<GroupByMap.GroupHashMapVal> hashMap;
	final SortParser sortParse;
	int eachmaxSize;
	int eachovermaxSize;
	int overmaxHashSize;

	public String ToDEbug() {
		StringBuffer sb = new StringBuffer();
		sb.append(treemap.size());
		for (TreeMap<GroupByMap.GroupTreeKey, Boolean> item : treemap) {
			sb.append(",").append(item.size());
		}
		return "[eachmaxSize=" + eachmaxSize + ", eachovermaxSize="
				+ eachovermaxSize + ", overmaxHashSize=" + overmaxHashSize
				+ ", hashmap=" + hashMap.printDebug()
				+ "==@" + sb.toString() + "]";
	}

	private static int TREEMAP_BUFFER = 64;// treemap 分组数，按 hashcode 把 key 分散到多个 treemap

	public GroupByMap(int maxSize, SortParser sortparser) {
		// maxSize plus a tenth, with at least 10 added: maxSize 1000 gives 1100 and maxSize 50
		// gives 60. It is used as the size hint for hashMap.
		overmaxHashSize = maxSize
				+ Math.max(maxSize / 10, 10);
		hashMap = new ArrayListMap<GroupByMap.GroupHashMapVal>(GroupByMap.GroupHashMapVal.class,
				overmaxHashSize);
		// With maxSize 1000, each tree keeps 1000/64 + 10 = 25 entries, and trimming starts above
		// 25 + max(2, 10) = 35.
		int eachmaxSize = maxSize
				/ TREEMAP_BUFFER + 10;
		this.eachmaxSize = eachmaxSize;
		this.eachovermaxSize = eachmaxSize
				+ Math.max(eachmaxSize / 10, 10);
		this.sortParse = sortparser;
		treemap = new ArrayList<TreeMap<GroupByMap.GroupTreeKey, Boolean>>(TREEMAP_BUFFER);
		for (int i = 0; i < TREEMAP_BUFFER; i++) {
			treemap.add(new TreeMap<GroupByMap.GroupTreeKey, Boolean>(
					new Comparator<GroupByMap.GroupTreeKey>() {

						// Orders by sort values, then by the count of key values, then by each key
						// value compared as a double. It returns 0 only when all of these match,
						// and TreeMap treats that as the same entry.
						@Override
						public int compare(GroupByMap.GroupTreeKey o1, GroupByMap.GroupTreeKey o2) {
							int b1 = sortParse.compare(
									o1.treevalue, o2.treevalue);
							if (b1 != 0) {
								return b1;
							}
							Number[] u1 = o1.treekey.values;
							Number[] u2 = o2.treekey.values;
							b1 = UniqTypeNum.compare(u1.length, u2.length);
							if (b1 != 0) {
								return b1;
							}
							final int limit = u1.length;
							int kpos = 0;
							while (kpos < limit) {
								Number dl1 = u1[kpos];
								Number dl2 = u2[kpos];
								b1 = UniqTypeNum.compareByDouble(dl1, dl2);
								if (b1 != 0) {
									return b1;
								}
								kpos++;
							}
							return b1;
						}
					}));

		}
	}

	/**
	 * update always sends a given key to the same tree through this method.
	 */
	public int getHashCode(GroupKey key) {
		return key.hashCode() % TREEMAP_BUFFER;
	}

	public final void merger(ArrayListMap<GroupBucket> otherMap) {
		otherMap.each(new ArrayListMap.Itera<GroupBucket>() {
			@Override
			public void each(GroupKey key, GroupBucket val) {
				update(key, val);
			}
		});
		// Trimming waits until a tree passes eachovermaxSize and then cuts it to eachmaxSize in
		// one go. With the numbers above, a tree reaching 36 loses its last 11 entries.
		for (TreeMap<GroupByMap.GroupTreeKey, Boolean> item : treemap) {
			int treesize = item.size();
			if (treesize > this.eachovermaxSize) {
				int dele = 0;
				while (item.size() > this.eachmaxSize) {
					GroupByMap.GroupTreeKey lst = item.lastKey();
					item.remove(lst);
					// The group also leaves hashMap, so a later update for that key starts again
					// from the incoming bucket alone.
					hashMap.remove(lst.treekey);
					dele++;
				}
				// Logged only when the shared LogRate's allowlog permits it.
				if (GroupByMap.Lazy.LAZY().monitorLog2.allowlog()) {
					int treesizecur = item.size();
					LOG.info("toTreeMap:treesize:" + treesize + "," + dele + ","
							+ "," + treesizecur + "," + ToDEbug() + "");
				}
			}
		}
		hashMap.maybeRebuild();
	}

	final void update(GroupKey regionResultKey, GroupBucket vbucket) {
		GroupByMap.GroupHashMapVal srcGroupIsExist = hashMap.get(regionResultKey);
		int hash = getHashCode(regionResultKey);
		TreeMap<GroupByMap.GroupTreeKey, Boolean> tree = treemap.get(hash);
		// The old tree key is removed before merging, because it holds sort values from the old
		// bucket and could not be found by comparison afterwards.
		if (srcGroupIsExist != null) {
			GroupByMap.GroupTreeKey oldVal = srcGroupIsExist
					.getkey(regionResultKey, sortParse);
			tree.remove(oldVal);
		}
		// A new key keeps the incoming bucket as it is; an existing key's bucket is combined
		// through StatsMerger.mergeInto.
		GroupBucket mergeHashVal = srcGroupIsExist == null ? vbucket
				: StatsMerger.mergeInto(srcGroupIsExist.getval(), vbucket);
		// A new holder is created rather than reset, so its tree key is computed from the merged
		// bucket.
		GroupByMap.GroupHashMapVal newVal = new GroupByMap.GroupHashMapVal(mergeHashVal);
		hashMap.put(regionResultKey, newVal);
		GroupByMap.GroupTreeKey newTreekey = newVal.getkey(regionResultKey, sortParse);
		tree.put(newTreekey, emptyValue);
	}

	/**
	 * Placeholder value, since the trees are used only as ordered sets.
	 */
	private static Boolean emptyValue = new Boolean(true);

	public ArrayListMap<GroupByMap.GroupHashMapVal> getMap() {
		return hashMap;
	}

	/**
	 * Process-wide singleton created on the first LAZY() call under LOCK; it holds the log rate
	 * limiters.
	 */
	public static class Lazy {
		LogRate monitorLog = new LogRate(6, 10);
		LogRate monitorLog2 = new LogRate(6, 10);

		private static Object LOCK = new Object();
		private static GroupByMap.Lazy LAZYY = null;

		public static GroupByMap.Lazy LAZY() {
			synchronized (LOCK) {
				if (LAZYY == null) {
					LAZYY = new GroupByMap.Lazy();
				}
				return LAZYY;
			}
		}
	}

	/**
	 * Holds a group's bucket and caches its tree key, so the key later used for removal equals the
	 * one inserted.
	 */
	public static class GroupHashMapVal {
		private GroupBucket treeval;

		public GroupBucket getval() {
			return treeval;
		}

		public GroupHashMapVal(GroupBucket treeval) {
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

		private GroupByMap.GroupTreeKey treekeyMake = null;

		public GroupByMap.GroupTreeKey getkey(GroupKey regionResultKey,
				SortParser sortNnamed) {
			// Built once from the key values, the bucket count and the bucket values through the
			// SortParser; reset clears it so it is built again.
			if (treekeyMake == null) {
				treekeyMake = new GroupByMap.GroupTreeKey(regionResultKey,
						sortNnamed.toSortValues(new KeyContext(
								regionResultKey.values, treeval.count, treeval.values)));

			}
			return treekeyMake;
		}

	}

	/**
	 * hashCode uses only the group key while equals also compares sort values, so objects that are
	 * equal always share a hash.
	 */
	public static class GroupTreeKey {
		public GroupKey treekey;
		public Number[] treevalue;

		@Override
		public String toString() {
			return "GroupTreeKey [treekey=" + treekey + ", treevalue="
					+ Arrays.toString(treevalue) + "]";
		}

		@Override
		public int hashCode() {
			return treekey.hashCode();
		}

		/**
		 * Arrays of different length are never equal; otherwise every pair must compare as 0 under
		 * UniqTypeNum.compare.
		 */
		public static boolean equalsDouble(Number[] dl1, Number[] dl2) {
			int length_l = dl1.length;
			int length_r = dl2.length;
			if (length_l != length_r) {
				return false;
			}
			for (int i = 0; i < length_l; i++) {
				double b = UniqTypeNum.compare(dl1[i], dl2[i]);
				if (b != 0)
					return false;
			}
			return true;
		}

		@Override
		public boolean equals(Object compareobj) {
			GroupByMap.GroupTreeKey compare = (GroupByMap.GroupTreeKey) compareobj;
			if (!treekey.equals(compare.treekey)) {
				return false;
			}
			if (!equalsDouble(treevalue, compare.treevalue)) {
				return false;
			}
			return true;
		}

		public GroupTreeKey(GroupKey ke, Number[] value) {
			super();
			this.treekey = ke;
			this.treevalue = value;
		}
	}
}
