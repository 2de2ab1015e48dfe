/*
 * Computes per-partition Kafka lag and throughput figures and keeps them as status strings for
 * display. update reads each partition's consumer position and, through a second consumer moved to
 * the log end, its end offset. It compares both against an hourly baseline stored in Lazy's
 * MONITORPos cache and writes one status string per partition into the per-topic map in MONITOR.
 * getMonitor renders every topic from MONITOR into one string. Both methods do their cache work
 * under the shared static lock, so a render never sees a topic map mid-update.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.EntryVisitor;
import cn.net.valmedor.ObjectCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

public class KafkaMonitor {
    private static final Log LOG = LogFactory.getLog("zalsaza." + KafkaMonitor.class.getSimpleName());


    /**
     * Builds one entry per topic as topic:count@{partition=status,...} with <br> between entries;
     * the AtomicBoolean lets the anonymous visitor skip the separator before the first entry. The
     * joined text goes through StringUtils.cutForLog1024 before it is returned.
     */
    public static String getMonitor() {
        final StringBuffer buff = new StringBuffer();
        final AtomicBoolean isBr = new AtomicBoolean(false);
        synchronized (lock) {
        KafkaMonitor.Lazy.LAZY().MONITOR.forEach(new EntryVisitor<String, HashMap<String, String>>() {
            @Override
            public void each(String k, HashMap<String, String> aa) {
                if (isBr.get()) {
                    buff.append("<br>");
                }
                buff.append(k).append(":").append(aa.size()).append("@")
                        .append(String.valueOf(aa)).append("");
                isBr.set(true);
            }
        });
        }
        return StringUtils.cutForLog1024(buff.toString());

    }

    /**
     * Shared by getMonitor and update. The HashMaps stored in MONITOR are changed in place, so
     * both reading and writing them must hold this lock.
     */
    private static Object lock = new Object();

    public static void update(ArrayList<TopicPartition> partitions, KafkaConsumer<?, ?> consumer, KafkaConsumer<?, ?> consumer_stat) {
        try {


            if (partitions == null || consumer == null) {
                return;
            }
            for (TopicPartition partition : partitions) {
                long position = 0;
                try {
                    // A failed lookup is logged and leaves the value at 0, so the figures below
                    // are then computed from 0 rather than skipped.
                    position = consumer.position(partition);
                } catch (Throwable e) {
                    LOG.error("consumer.position", e);
                }
                long end_position = 0;
                try {
                    // consumer_stat is moved to the log end so its position is the partition's end
                    // offset, which leaves the main consumer's position untouched.
                    consumer_stat.seekToEnd(partition);
                    end_position = consumer_stat.position(partition);
                } catch (Throwable e) {
                    LOG.error("consumer_stat.position", e);
                }
                // Current lag; abs keeps it non-negative even when one of the two reads fell back
                // to 0.
                final long interval = Math.abs(end_position - position);
                String partiton_pos_key = "";
                String highPartitionOffsets = "";
                synchronized (lock) {
                    KafkaMonitor.LASTVal val = null;
                    // 由近及远查找前几个小时记录的位置
                    for (int i = 3; i >= 0 && val == null; ) {
                        --i;
                        highPartitionOffsets = DateFormat.get_yyyyMMddHH().format(new Date(System.currentTimeMillis() - (3600 * 1000) * i));
                        partiton_pos_key = partition.topic() + "@" + partition.partition() + "@" + highPartitionOffsets;
                        val = KafkaMonitor.Lazy.LAZY().MONITORPos.get(partiton_pos_key);

                    }
                    // No baseline was found, so a fresh one stamped now is used: the time gap
                    // clamps to 1 s, all deltas are zero and the under-5-minutes branch below is
                    // taken.
                    if (val == null) {
                        val = new KafkaMonitor.LASTVal(position, end_position);
                    }


                    // Seconds since the baseline, at least 1 so the per-second divisions cannot
                    // divide by zero.
                    long timestampgapsec = Math.max((System.currentTimeMillis() - val.ts) / 1000, 1);

                    long produce_per_sec = Math.abs(end_position - val.maxoffset) / (timestampgapsec);
                    long highlatest_interval = Math.abs(end_position - val.position);
                    long actual_interval = Math.abs(position - val.position);
                    // Share of the backlog available since the baseline that was consumed.
                    // Example: baseline position 1000 and end 1500 taken 600 s ago, now position
                    // 1900 and end 2100. Produced is 600/600 = 1/s, available is 1100, consumed is
                    // 900, so percent is 900*100/1100 = 81 and consumed is 1/s.
                    long consume_rate_percent = (actual_interval) * 100 / Math.max(highlatest_interval, 1);
                    long consume_per_sec = (actual_interval) / (timestampgapsec);

                    // Whole minutes since the baseline, not seconds: 600 s gives 10.
                    long consumesec = timestampgapsec / 60;
                    HashMap<String, String> partitions1 = KafkaMonitor.Lazy.LAZY().MONITOR.get(partition.topic());
                    if (partitions1 == null) {
                        partitions1 = new HashMap<String, String>();
                    }
                    // Status format is end-position=lag(percent%@consumed/s:produced/s@minutes).
                    // Red marks a baseline at least 5 minutes old where more than 1% and at most
                    // 90% of the available backlog was consumed; the example above gives
                    // 2100-1900=200 in red with 81%@1:1@10. Under 5 minutes only dashes are shown.
                    if (consume_rate_percent <= 90 && consume_rate_percent > 1 && consumesec >= 5) {
                        partitions1.put("" + partition.partition(), "" + (end_position) + "-" + position + "=" + interval + "(<font color='red'>" + consume_rate_percent + "%@" + consume_per_sec + ":" + produce_per_sec + "@" + consumesec + "</font>)");
                    } else if (consumesec < 5) {
                        partitions1.put("" + partition.partition(), "" + (end_position) + "-" + position + "=" + interval + "(-%@-:-@" + consumesec + ")");
                    } else {
                        partitions1.put("" + partition.partition(), "" + (end_position) + "-" + position + "=" + interval + "(" + consume_rate_percent + "%@" + consume_per_sec + ":" + produce_per_sec + "@" + consumesec + ")");
                    }
                    // Records this hour's baseline only if none exists yet. The first update in an
                    // hour fixes it, and later calls in that hour leave it unchanged.
                    String partiton_pos_key_now = partition.topic() + "@" + partition.partition() + "@" + DateFormat.get_yyyyMMddHH().format(new Date(System.currentTimeMillis()));
                    val = KafkaMonitor.Lazy.LAZY().MONITORPos.peek(partiton_pos_key_now);
                    if (val == null) {
                        val = new KafkaMonitor.LASTVal(position, end_position);
                        KafkaMonitor.Lazy.LAZY().MONITORPos.put(partiton_pos_key_now, val);
                    }


                    // Put back even when the map came from the cache; this is also what stores a
                    // map created just above.
                    KafkaMonitor.Lazy.LAZY().MONITOR.put(partition.topic(), partitions1);
                }
            }
        } catch (Throwable e) {
            // Any other failure ends the whole pass, skipping the remaining partitions, and is
            // logged at info level.
            LOG.info("monitor", e);
        }
    }


    /**
     * Lazily created singleton holding both caches: MONITOR maps topic to partition-number→status
     * string, and MONITORPos maps topic@partition@hour to LASTVal.
     */
    public static class Lazy {
        //  监控状态
        public ObjectCache<String, HashMap<String, String>> MONITOR = new ObjectCache<String, HashMap<String, String>>(32, CacheConfig.getInstance().scheduler, 3600, null, null);
        public ObjectCache<String, KafkaMonitor.LASTVal> MONITORPos = new ObjectCache<String, KafkaMonitor.LASTVal>(2048, CacheConfig.getInstance().scheduler, 216 * 100, null, null);

        private static Object LOCK = new Object();
        private static KafkaMonitor.Lazy LAZYY = null;

        /**
         * Synchronized on LOCK so concurrent first calls still create only one instance.
         */
        public static KafkaMonitor.Lazy LAZY() {
            synchronized (LOCK) {
                if (LAZYY == null) {
                    LAZYY = new KafkaMonitor.Lazy();
                }
                return LAZYY;
            }
        }


    }

    /**
     * The hourly baseline of one partition kept by KafkaMonitor: the consumer position and the end
     * offset seen first in that hour, and when.
     */
    public static class LASTVal {
        public final long position;
        public final long maxoffset;
        public final long ts;

        public LASTVal(long position, long maxoffset) {
            this.position = position;
            this.maxoffset = maxoffset;
            this.ts = System.currentTimeMillis();
        }
    }
}
