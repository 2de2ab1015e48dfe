package cn.net.valmedor;

/**
 * Long accessor for fields with docs-with-field bits; absent documents give the missing value.
 */
public final class LongNullableValues extends LongValues
{
    public LongNullableValues(final DefaultDocValues owner) {
        super(owner);
    }

    @Override
    public final Number getValue(final int docid) {
        final long v = this.owner.getLong(docid);
        if (v == 0 && !this.owner.hasDocValue(docid)) {
            return DocValues2.MISSING_VALUE.longValue();
        }
        return v;
    }
}
