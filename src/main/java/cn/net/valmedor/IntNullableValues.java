package cn.net.valmedor;

import java.io.IOException;

/**
 * Int accessor for fields with docs-with-field bits; absent documents give the missing value.
 */
public final class IntNullableValues extends SingleValueAccessor
{
    final DefaultDocValues owner;

    @Override
    public boolean isMultiValued() {
        return false;
    }

    public IntNullableValues(final DefaultDocValues owner) {
        this.owner = owner;
    }

    @Override
    public final Number getValue(final int docid) {
        final int v = this.owner.getInt(docid);
        if (v == 0 && !this.owner.hasDocValue(docid)) {
            return DocValues2.MISSING_VALUE;
        }
        return v;
    }

    @Override
    public Number getValue() {
        return DocValues2.ONE;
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
        return this.owner.lookupValue(f);
    }

    @Override
    public Object toKey(final Number v) {
        return this.owner.getIntObject(v);
    }

    @Override
    public Object getKey(final int docid) {
        return this.toKey(this.getValue(docid));
    }
}
