package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

/**
 * Feeds documents into a GroupBucket and reads statistics back from its [sum, min, max, count]
 * slots.
 */
public final class AggregateUtils {

	/**
	 * Adds one document's values of every single-valued column to the bucket; the row count is
	 * kept by the caller.
	 */
	public static void aggregateDoc(GroupBucket bucket, int doc, ValueAccessor[] accessors) {
		for (int i = 0; i < accessors.length; i++) {
			if (!accessors[i].isMultiValued()) {
				StatsMerger.accumulate(bucket.values, i, accessors[i].getValue(doc));
			}
		}
	}

	/**
	 * Adds the values of every document of docs, for the single-valued columns of fields. The row
	 * count is kept by the caller.
	 */
	public static void aggregateDocSet(YdbLeafReader reader, IndexSchema schema, GroupBucket bucket, DocSet docs,
			MultiFieldReader fields, int singleFieldTermCount, int bitsCount) {
		ValueAccessor[] accessors = fields.accessors;
		DocIterator iter = docs.iterator();
		while (iter.hasNext()) {
			aggregateDoc(bucket, iter.nextDoc(), accessors);
		}
	}

	/**
	 * The statistic of one value column from a group's row count and slots; null when the column
	 * had no value in the group.
	 */
	public static Number statValue(AggregateKind kind, int index, long count, Number[] values) {
		if (kind == AggregateKind.countall) {
			return count;
		}
		int base = index << 2;
		if (values == null || index < 0 || base + 3 >= values.length) {
			return null;
		}
		switch (kind) {
		case sum:
			return values[base];
		case min:
			return values[base + 1];
		case max:
			return values[base + 2];
		case count:
			return values[base + 3];
		case avg:
			if (values[base] == null || values[base + 3] == null || values[base + 3].doubleValue() == 0) {
				return null;
			}
			return values[base].doubleValue() / values[base + 3].doubleValue();
		default:
			return null;
		}
	}
}
