/*
 * Reads a single-valued float field for which a docs-with-field bitset exists. Values are widened
 * to double, and a zero for a document outside the bitset becomes the MISSING_VALUE sentinel in
 * getValue and null in getKey. getKey, unlike getValue, returns a Float, and toKey likewise
 * produces a Float object.
 */
package cn.net.valmedor;

import java.io.IOException;

public final class FloatNullableValues extends SingleValueAccessor
{
    final DefaultDocValues owner;

    @Override
    public boolean isMultiValued() {
        return false;
    }

    public FloatNullableValues(final DefaultDocValues owner) {
        this.owner = owner;
    }

    @Override
    public final Number getValue(final int docid) {
        // The float is widened to double first, so the zero test and the returned number are
        // doubles. Only a zero triggers the bitset check under bitsLock.
        final double v = this.owner.getFloat(docid);
        if (v == 0.0 && !this.owner.hasDocValue(docid)) {
            return DocValues2.MISSING_VALUE.doubleValue();
        }
        return v;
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
        final float v = this.owner.getFloat(docid);
        // The same zero-then-bitset check as getValue, applied to the unwidened float.
        if (v == 0.0f && !this.owner.hasDocValue(docid)) {
            return null;
        }
        return v;
    }
}
