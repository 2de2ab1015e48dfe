/*
 * Holds a long value with its offset and a timestamp, all fixed at construction. toString prints
 * them as " [v=value@offset, ts=time]", with the timestamp in yyyyMMddHHmmss form.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.DateFormatUtils;

public class VersionedValue {
    final long value;
    final long offset;
    final long timestamp;

    public String toString(){
    	return new StringBuilder().append(" [v=").append(value)
            .append("@").append(offset)
            .append(", ts=").append(DateFormatUtils.DateFormat.get_yyyyMMddHHmmss().format(timestamp))
            .append("]").toString();
    }

    /**
     * Takes offset first and value second, the reverse of the field order.
     */
    public VersionedValue(long offset, long value, long timestamp) {
        this.offset = offset;
        this.value = value;
        this.timestamp = timestamp;
    }
}
