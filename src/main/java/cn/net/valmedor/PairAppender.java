/*
 * Appends each visited key and ordinal pair to a shared StringBuffer as "key:ord,". For key 3 and
 * ordinal 7 it adds "3:7,". Both values are cast to Integer.
 */
package cn.net.valmedor;

final class PairAppender implements EntryVisitor<Object, Object>
{
    final StringBuffer buffer;

    PairAppender(final StringBuffer sb) {
        this.buffer = sb;
    }

    public void appendPair(final Integer stkey, final Integer ordinal) {
        this.buffer.append(stkey).append(":").append(ordinal.toString()).append(",");
    }

    @Override
    public void each(final Object key, final Object ord) {
        this.appendPair((Integer)key, (Integer)ord);
    }
}
