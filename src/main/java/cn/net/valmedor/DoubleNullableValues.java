/*
 * Reads a single-valued double field for which a docs-with-field bitset exists, so absent values
 * can be told apart from stored zeros. Missing documents give the MISSING_VALUE sentinel as a
 * double from getValue and null from getKey. Formatting, parsing and key conversion are delegated
 * to the owning DefaultDocValues.
 */
package cn.net.valmedor;

import java.io.IOException;

public final class DoubleNullableValues extends SingleValueAccessor
{
    DefaultDocValues owner;

    @Override
    public boolean isMultiValued() {
        return false;
    }

    public DoubleNullableValues(final DefaultDocValues owner) {
        this.owner = owner;
    }

    @Override
    public final Number getValue(final int docid) {
        final double v = this.owner.getDouble(docid);
        // A zero is ambiguous: it is either a stored 0.0 or an absent value, so only then is the
        // bitset checked. Nonzero values never take bitsLock.
        if (v == 0.0 && !this.owner.hasDocValue(docid)) {
            return DocValues2.MISSING_VALUE.doubleValue();
        }
        return v;
    }

    @Override
    public Number getValue() {
        return DocValues2.DOUBLE_SAMPLE;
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
        // lookupValue returns the parsed number, which is widened to double here.
        return this.owner.lookupValue(f).doubleValue();
    }

    @Override
    public Object toKey(final Number v) {
        return this.owner.getDoubleObject(v);
    }

    @Override
    public Object getKey(final int docid) {
        final double v = this.owner.getDouble(docid);
        if (v == 0.0 && !this.owner.hasDocValue(docid)) {
            return null;
        }
        return v;
    }
}
