package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.GroupKey;

import java.util.Arrays;

import org.apache.solr.request.compare.UniqTypeNum;

/**
 * hashCode uses only treekey. Equal objects always share a treekey, so this stays consistent with
 * equals.
 */
public class GroupByMap$GroupTreeKey {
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
	 * Arrays of different length are unequal. Otherwise each pair of elements must compare equal
	 * under UniqTypeNum.compare.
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
		GroupByMap$GroupTreeKey compare = (GroupByMap$GroupTreeKey) compareobj;
		if (!treekey.equals(compare.treekey)) {
			return false;
		}
		if (!equalsDouble(treevalue, compare.treevalue)) {
			return false;
		}
		return true;
	}

	public GroupByMap$GroupTreeKey(GroupKey ke, Number[] value) {
		super();
		this.treekey = ke;
		this.treevalue = value;
	}
}
