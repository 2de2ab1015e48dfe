/*
 * Reads a single-valued float field that has no docs-with-field bitset. getValue widens each float
 * to double, while getKey and toKey return Float objects. Documents without a value are not
 * reported as missing, and formatting and parsing are delegated to the owning DefaultDocValues.
 */
package cn.net.valmedor;

import java.io.IOException;

public final class FloatValues extends SingleValueAccessor
{
    final DefaultDocValues owner;

    @Override
    public boolean isMultiValued() {
        return false;
    }

    public FloatValues(final DefaultDocValues owner) {
        this.owner = owner;
    }

    @Override
    public final Number getValue(final int docid) {
        // Widened to double so numeric results match the DOUBLE_SAMPLE type that getValue()
        // reports.
        return (double)this.owner.getFloat(docid);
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
    public Number getValue() {
        return DocValues2.DOUBLE_SAMPLE;
    }

    @Override
    public Number parseValue(final String f) throws IOException {
        return this.owner.lookupValue(f).doubleValue();
    }

    @Override
    public Object toKey(final Number v) {
        return this.owner.getFloatObject(v);
    }

    @Override
    public Object getKey(final int docid) {
        return this.owner.getFloat(docid);
    }
}
