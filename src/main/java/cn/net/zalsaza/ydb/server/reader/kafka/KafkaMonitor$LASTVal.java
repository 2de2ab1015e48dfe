package cn.net.zalsaza.ydb.server.reader.kafka;

/**
 * The hourly baseline of one partition kept by KafkaMonitor: the consumer position and the end
 * offset seen first in that hour, and when.
 */
public class KafkaMonitor$LASTVal {
    public final long position;
    public final long maxoffset;
    public final long ts;

    public KafkaMonitor$LASTVal(long position, long maxoffset) {
        this.position = position;
        this.maxoffset = maxoffset;
        this.ts = System.currentTimeMillis();
    }
}
