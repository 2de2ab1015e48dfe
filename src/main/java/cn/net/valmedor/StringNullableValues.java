package cn.net.valmedor;

/**
 * String accessor for fields with docs-with-field bits. Lucene already reports an absent document as ord -1, which getOrdinal turns into the missing value, so it reads exactly like StringValues.
 */
public final class StringNullableValues extends StringValues
{
    public StringNullableValues(final DefaultDocValues owner, final OrdValueEntry[] ordCache) {
        super(owner, ordCache);
    }
}
