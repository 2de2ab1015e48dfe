/*
 * Turns each group visited in an ArrayListMap into an Aggregator row. The key's numbers are
 * decoded into field values, and the row is appended to the supplied list with the bucket's values
 * and count.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.ArrayListMap;

import java.util.ArrayList;

final class RowCollector implements ArrayListMap.Itera<Object> {
    final MultiFieldReader context;
    final ArrayList rows;

    RowCollector(MultiFieldReader context, ArrayList rows) {
        this.context = context;
        this.rows = rows;
    }
    
    public void collect(GroupKey key, GroupBucket bucket) {
        Number[] numbers = key.values;
        // The fieldCount-sized array serves as the template, and fillValues' return value is what
        // the row keeps.
        Object[] vals = new Object[this.context.fieldCount];
        vals=ExportGroupby.fillValues(vals, this.context, numbers);
        Aggregator listItem = new Aggregator(vals,bucket.values,bucket.count);
        rows.add(listItem);
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    public void each(GroupKey key, Object v) {
        // The value is cast to GroupBucket, so the map must hold only buckets.
        this.collect(key, (GroupBucket)v);
    }
}
