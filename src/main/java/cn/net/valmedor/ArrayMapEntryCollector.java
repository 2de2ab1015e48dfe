/*
 * Visits each entry of an ArrayListMap of group buckets. It turns the numeric group key into
 * display strings, records them in the shared unique-group counter, and pushes an Aggregator into
 * the shared bounded priority queue. When the queue grows past topLimit it polls the head, so the
 * queue stays at topLimit entries.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.ArrayListMap;

import java.util.PriorityQueue;

final class ArrayMapEntryCollector implements ArrayListMap.Itera {
	final MultiFieldReader fields;
	final GroupbyUniqCounter counts;
	final PriorityQueue topQueue;
	final int topLimit;

	ArrayMapEntryCollector(MultiFieldReader fields, GroupbyUniqCounter counts,
			PriorityQueue topQueue, int topLimit) {
		this.fields = fields;
		this.counts = counts;
		this.topQueue = topQueue;
		this.topLimit = topLimit;
	}

	public void collect(GroupKey groupByValues, GroupBucket crossValues) {
		Number[] values = groupByValues.values;
		String[] key = GroupByTopN.decodeGroupValues(fields, values);
		counts.addValues(key);
		Aggregator aggr = new Aggregator(key, crossValues.values,crossValues.count);
		topQueue.add(aggr);
		if (topQueue.size() > topLimit) {
			topQueue.poll();
		}
	}

	@Override
	public void each(GroupKey entryKey, Object entryValue) {
		// The map passes values as Object, so every stored value must be a GroupBucket or this
		// cast fails.
		collect(entryKey, (GroupBucket) entryValue);
	}
}
