/*
 * Reads a single-valued double field that has no docs-with-field bitset. Each document yields
 * owner.getDouble, so a document without a value is not reported as missing. Formatting still maps
 * the missing sentinel to a default, toKey maps it to null, and parsing goes through
 * owner.lookupValue.
 */
package cn.net.valmedor;

import java.io.IOException;

public final class DoubleValues extends SingleValueAccessor
{
    final DefaultDocValues owner;

    @Override
    public boolean isMultiValued() {
        return false;
    }

    public DoubleValues(final DefaultDocValues owner) {
        this.owner = owner;
    }

    @Override
    public final Number getValue(final int docid) {
        return this.owner.getDouble(docid);
    }

    @Override
    public final String formatValue(final Number val) {
        return this.owner.formatOrDefault(val, DocValues2.MISSING_VALUE_STR);
    }

    @Override
    public final String formatValue(final Number val, final String _default) {
        return this.owner.formatOrDefault(val, _default);
    }

    @Override
    public Number parseValue(final String f) throws IOException {
        return this.owner.lookupValue(f).doubleValue();
    }

    @Override
    public Number getValue() {
        return DocValues2.DOUBLE_SAMPLE;
    }

    @Override
    public Object toKey(final Number v) {
        return this.owner.getDoubleObject(v);
    }

    @Override
    public Object getKey(final int docid) {
        // Returns the raw double even for a document without a value, since there is no bitset to
        // consult.
        return this.owner.getDouble(docid);
    }
}
