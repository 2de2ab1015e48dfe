/*
 * Counts rows per group until a shared counter passes a limit. The row that passes it is written
 * straight out as a single-row aggregate, and the counter is reset. Every other row adds one to
 * the count of a group bucket, creating the bucket when it is absent and raising the shared
 * overflow flag once the map reaches maxGroups entries. Only counts are kept here; no per-column
 * values are folded into buckets.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.ArrayListMap;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class FlushingGroupConsumer implements RowConsumer {
    final AtomicLong count;
    final int limit;
    final Object[] rowTemplate;
    final MultiFieldReader context;
    final Aggregator accumulator;
    final Number[] numbers;
    final ExportRequestParser parser;
    final ExportWriter writer;
    final MultiFieldReader outContext;
    final ArrayListMap groups;
    final GroupKey key;
    final int initialCount;
    final int maxGroups;
    final AtomicBoolean overflow;

    FlushingGroupConsumer(AtomicLong count, int limit, Object[] rowTemplate, MultiFieldReader context, Aggregator accumulator, Number[] numbers,
            ExportRequestParser parser, ExportWriter writer, MultiFieldReader outContext, ArrayListMap groups, GroupKey key, int initialCount,
            int maxGroups, AtomicBoolean overflow) {
        this.count = count;
        this.limit = limit;
        this.rowTemplate = rowTemplate;
        this.context = context;
        this.accumulator = accumulator;
        this.numbers = numbers;
        this.parser = parser;
        this.writer = writer;
        this.outContext = outContext;
        this.groups = groups;
        this.key = key;
        this.initialCount = initialCount;
        this.maxGroups = maxGroups;
        this.overflow = overflow;
    }

    @Override
    public void consume(Number[] sourceValues) {
        // With limit 3, calls 1 to 3 go to the group map and call 4 reads 4 > 3. That row is
        // written out and the counter goes back to 0, so the next three calls are grouped again.
        if (this.count.incrementAndGet() > (long)this.limit) {
            Object[] vals = ExportGroupby.fillValues(this.rowTemplate, this.context, sourceValues);
            this.accumulator.add(vals, this.numbers, 1L);
            ExportGroupby.sendSingleRow(this.parser, this.accumulator, this.writer, this.outContext);
            this.count.set(0L);
            // Flushes right after each limit-crossing row, so the single row is pushed out and not
            // left in the writer's buffer.
            this.writer.flush();
            return;
        }
        GroupBucket vl = (GroupBucket)this.groups.get(this.key);
        if (vl == null) {
            // New buckets are sized by initialCount and start with count 0, so the increment below
            // gives 1 for the first row.
            vl = new GroupBucket(this.initialCount);
            this.groups.put(GroupKey.of(sourceValues), vl);
            vl.count += 1L;
            // The check is >=, so with maxGroups 1000 the flag is set as the 1000th group goes in.
            // That bucket is still kept, and this class never clears the flag.
            if (this.groups.size() >= this.maxGroups) {
                this.overflow.set(true);
            }
        } else {
            vl.count += 1L;
        }
    }
}
