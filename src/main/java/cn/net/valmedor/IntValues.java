/*
 * Reads one int per document from a DefaultDocValues owner and leaves formatting, parsing and key
 * boxing to that owner. getKey chains getValue into toKey.
 */
package cn.net.valmedor;

import java.io.IOException;

/**
 * Int accessor used when no docs-with-field bits exist; absent documents read as 0.
 */
public class IntValues extends SingleValueAccessor
{
    final DefaultDocValues owner;

    @Override
    public boolean isMultiValued() {
        return false;
    }

    public IntValues(final DefaultDocValues owner) {
        this.owner = owner;
    }

    @Override
    public Number getValue(final int docid) {
        // The value is whatever the owner returns; a document with no value reads as 0 and cannot
        // be told apart from a stored 0.
        final int v = this.owner.getInt(docid);
        return v;
    }

    @Override
    public Number getValue() {
        // This is a sample of the column's type, not a value of any document.
        return DocValues2.INT_SAMPLE;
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
        // Because this goes through getValue, a subclass that overrides getValue, such as
        // IntNullableValues returning MISSING_VALUE, changes the key as well.
        return this.toKey(this.getValue(docid));
    }
}
