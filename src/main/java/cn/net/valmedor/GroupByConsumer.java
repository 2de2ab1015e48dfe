/*
 * Groups rows like FlushingGroupConsumer, but also folds per-column values into each bucket. Once
 * the shared counter passes the limit, the current row is sent out alone with freshly read numbers
 * and a count of 1, and the counter is reset to zero. Every other row increments its group's count
 * and aggregates the column readers at rowIndex into the bucket. The shared overflow flag is
 * raised when the group count reaches maxGroups.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.ArrayListMap;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class GroupByConsumer implements RowConsumer {
    final AtomicLong count;
    final int limit;
    final Object[] rowTemplate;
    final MultiFieldReader context;
    final int numColumns;
    final Number[] numbers;
    final ValueAccessor[] columnReaders;
    final int rowIndex;
    final Aggregator accumulator;
    final ExportRequestParser parser;
    final ExportWriter writer;
    final MultiFieldReader outContext;
    final ArrayListMap groups;
    final GroupKey key;
    final int maxGroups;
    final AtomicBoolean overflow;

    GroupByConsumer(AtomicLong count, int limit, Object[] rowTemplate, MultiFieldReader context, int numColumns, Number[] numbers, ValueAccessor[] columnReaders,
            int rowIndex, Aggregator accumulator, ExportRequestParser parser, ExportWriter writer, MultiFieldReader outContext, ArrayListMap groups, GroupKey key, int maxGroups,
            AtomicBoolean overflow) {
        this.count = count;
        this.limit = limit;
        this.rowTemplate = rowTemplate;
        this.context = context;
        this.numColumns = numColumns;
        this.numbers = numbers;
        this.columnReaders = columnReaders;
        this.rowIndex = rowIndex;
        this.accumulator = accumulator;
        this.parser = parser;
        this.writer = writer;
        this.outContext = outContext;
        this.groups = groups;
        this.key = key;
        this.maxGroups = maxGroups;
        this.overflow = overflow;
    }

    @Override
    public void consume(Number[] sourceValues) {
        // Example: with limit 2, the third call after a reset reads 3 > 2 and takes this branch;
        // the counter then returns to 0.
        if (this.count.incrementAndGet() > (long)this.limit) {
            Object[] vals = ExportGroupby.fillValues(this.rowTemplate, this.context, sourceValues);
            // Refreshes slots 0 to numColumns-1 of the shared numbers array from the readers, so
            // the single-row add carries this row's values.
            int j = 0;
            while (j < this.numColumns) {
                StatsMerger.setSlot(this.numbers, j, this.columnReaders[j].getValue(this.rowIndex));
                ++j;
            }
            this.accumulator.add(vals, this.numbers, 1L);
            ExportGroupby.sendSingleRow(this.parser, this.accumulator, this.writer, this.outContext);
            this.count.set(0L);
            this.writer.flush();
            return;
        }
        GroupBucket vl = (GroupBucket)this.groups.get(this.key);
        if (vl == null) {
            // One value slot per column reader, matching what aggregateDoc fills from
            // columnReaders.
            vl = new GroupBucket(this.numColumns);
            this.groups.put(GroupKey.of(sourceValues), vl);
            vl.count += 1L;
            // Both branches bump the count and then aggregate, so every grouped row is counted
            // once and folded once.
            AggregateUtils.aggregateDoc(vl, this.rowIndex, this.columnReaders);
            // The check is >=, so the flag is raised as the maxGroups-th group is inserted. That
            // group is still stored.
            if (this.groups.size() >= this.maxGroups) {
                this.overflow.set(true);
            }
        } else {
            vl.count += 1L;
            AggregateUtils.aggregateDoc(vl, this.rowIndex, this.columnReaders);
        }
    }
}
