/*
 * Accepts only group keys equal to one of the preselected keys. The keys are stored once as TRUE
 * markers in an ArrayListMap, and accept tests for a non-null lookup.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.ArrayListMap;

import java.util.HashSet;

public final class GroupKeySetFilter implements GroupKeyFilter {
	ArrayListMap<Boolean> keyMap = new ArrayListMap<Boolean>(Boolean.class, 10240);

	public GroupKeySetFilter(HashSet<GroupKey> preGroups) {
		for (GroupKey group : preGroups) {
			keyMap.put(group, Boolean.TRUE);
		}
	}

	@Override
	public final boolean accept(GroupKey key) {
		return keyMap.get(key) != null;
	}
}
