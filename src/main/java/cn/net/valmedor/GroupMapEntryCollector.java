/*
 * Visits each GroupByMap entry after spilling and unwraps the stored GroupBucket. It formats the
 * numeric key into strings, records it in the unique-group counter and adds an Aggregator to the
 * shared bounded queue. It polls the head whenever the size passes topLimit.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.ArrayListMap;
import cn.net.zalsaza.ydb.utils.GroupByMap;

import java.util.PriorityQueue;

final class GroupMapEntryCollector implements ArrayListMap.Itera {
	final MultiFieldReader fields;
	final GroupbyUniqCounter counts;
	final PriorityQueue topQueue;
	final int topLimit;

	GroupMapEntryCollector(MultiFieldReader fields, GroupbyUniqCounter counts,
			PriorityQueue topQueue, int topLimit) {
		this.fields = fields;
		this.counts = counts;
		this.topQueue = topQueue;
		this.topLimit = topLimit;
	}

	public void collect(GroupKey groupByValues, GroupByMap.GroupHashMapVal crossValues) {
		Number[] values = groupByValues.values;
		// GroupByMap stores wrapped values, and getval yields the bucket holding the count and
		// value aggregates.
		GroupBucket val = crossValues.getval();
		String[] key = GroupByTopN.decodeGroupValues(fields, values);
		counts.addValues(key);
		Aggregator aggr = new Aggregator(key, val.values, val.count);
		topQueue.add(aggr);
		if (topQueue.size() > topLimit) {
			topQueue.poll();
		}
	}

	@Override
	public void each(GroupKey entryKey, Object entryValue) {
		// Every value in this map must be a GroupHashMapVal or the cast fails.
		collect(entryKey, (GroupByMap.GroupHashMapVal) entryValue);
	}
}
