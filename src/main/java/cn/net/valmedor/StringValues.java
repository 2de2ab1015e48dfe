package cn.net.valmedor;

import java.io.IOException;

/**
 * String accessor used when no docs-with-field bits exist. Values are segment ordinals, so grouping and sorting inside a segment work on ints; formatting looks the text up through the shared ordinal cache.
 */
public class StringValues extends SingleValueAccessor
{
    final DefaultDocValues owner;
    final OrdValueEntry[] ordCache;

    @Override
    public boolean isMultiValued() {
        return false;
    }

    public StringValues(final DefaultDocValues owner, final OrdValueEntry[] ordCache) {
        this.owner = owner;
        this.ordCache = ordCache;
    }

    @Override
    public final Number getValue(final int docid) {
        return this.owner.getOrdinal(docid);
    }

    @Override
    public Number getValue() {
        return DocValues2.INT_SAMPLE;
    }

    @Override
    public final String formatValue(final Number val) {
        return this.formatValue(val, DocValues2.MISSING_VALUE_STR);
    }

    @Override
    public final String formatValue(final Number val, final String _default) {
        final String s = this.owner.lookupCachedNumber(val, this.ordCache);
        return s == null ? _default : s;
    }

    @Override
    public Number parseValue(final String f) throws IOException {
        return this.owner.lookupValue(f);
    }

    @Override
    public Object toKey(final Number v) {
        return this.owner.lookupCachedNumber(v, this.ordCache);
    }

    @Override
    public Object getKey(final int docid) {
        return this.toKey(this.getValue(docid));
    }
}
