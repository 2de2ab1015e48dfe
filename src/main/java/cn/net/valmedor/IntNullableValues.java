package cn.net.valmedor;

/**
 * Int accessor for fields with docs-with-field bits; absent documents give the missing value.
 */
public final class IntNullableValues extends IntValues
{
    public IntNullableValues(final DefaultDocValues owner) {
        super(owner);
    }

    @Override
    public final Number getValue(final int docid) {
        final int v = this.owner.getInt(docid);
        if (v == 0 && !this.owner.hasDocValue(docid)) {
            return DocValues2.MISSING_VALUE;
        }
        return v;
    }
}
