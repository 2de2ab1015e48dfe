/*
 * Runs an endless load test that writes generated rows to a Kafka topic in numbered cycles, then
 * checks and drops the matching table partitions through SQL. Each cycle makes insertlimit/10
 * calls to KafkaAutoTestUtils.makeData with a batch of 10 under the name kafka_auto_N. That name
 * enters an access-ordered map holding the three newest, and names pushed out move to
 * partitions_lock. Once three names wait there, writing pauses while the oldest is counted in
 * ydb_example_trade, logged with a sample and dropped.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.importexample;

import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.SparkSqlExecutor;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.KafkaProducer;

public class KafkaAutoTest {
    public static void main(String[] args) {
        try {
            // Loads the YAML settings first; the stormconf entries below copy each key back with a
            // fallback default.
            UniqConfig.initByYamlConf();
            UniqConfig.INSTANCE().getStormconf().set("ydb.ya100.hb.connstr", UniqConfig.INSTANCE().getString("ydb.ya100.hb.connstr", "jdbc:hive2://localhost:10009/default"));
            UniqConfig.INSTANCE().getStormconf().set("ydb.ya100.hb.connuser", UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser", "hdfs"));
            UniqConfig.INSTANCE().getStormconf().set("bootstrap.servers.kafka_json", UniqConfig.INSTANCE().getString("bootstrap.servers.kafka_json", "broker1.example:6667,broker2.example:6667,broker0.example:6667"));
            String topic_id = UniqConfig.INSTANCE().getString("kafka.topic.kafka_json", "kafka02");
            Properties props = new Properties();
            props.put("bootstrap.servers", UniqConfig.INSTANCE().getString("bootstrap.servers.kafka_json", "broker0.example:6667"));
            props.put("key.serializer",
                    "org.apache.kafka.common.serialization.StringSerializer");
            props.put("value.serializer",
                    "org.apache.kafka.common.serialization.StringSerializer");
            props.put("compression.type", "gzip");
            props.put("linger.ms", "50");
            // acks=all makes each send wait for all in-sync replicas, and up to 30 retries with a
            // 20 s backoff let sends ride out a broker outage.
            props.put("acks", "all");
            props.put("retries", 30);
            props.put("reconnect.backoff.ms", 20000);
            props.put("retry.backoff.ms", 20000);
            System.out.println(topic_id);
            System.out.println(UniqConfig.INSTANCE().getString("bootstrap.servers.kafka_json", "broker0.example:6667"));

            final KafkaProducer<String, String> producer = new KafkaProducer<String, String>(props);
            KafkaAutoTestUtils test = new KafkaAutoTestUtils();
            AtomicLong datagn = new AtomicLong(0);
            long cycle = 0;
            float loadfactor = 0.75f;
            final int maxfilenumbers = 3;

            // 被淘汰的分区在此等待删除
            final HashMap<String, Long> partitions_lock = new HashMap<String, Long>();
            // Initial capacity ceil(3/0.75)+1 = 5 holds three entries without rehashing, and the
            // true flag puts iteration in access order. After each put, removeEldestEntry drops
            // the oldest entry once size exceeds 3, first copying it with its write-finish time
            // into partitions_lock.
            LinkedHashMap<String, Long> partitions = new LinkedHashMap<String, Long>((int) Math.ceil(maxfilenumbers / loadfactor) + 1, loadfactor, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
                    boolean evict = size() > maxfilenumbers;
                    if (evict) {
                        partitions_lock.put(eldest.getKey(), eldest.getValue());
                    }
                    return evict;
                }
            };
            // Both arguments are required; a missing or non-numeric one throws before anything is
            // sent, and main rethrows it.
            int fix_datafactor = Integer.parseInt(args[1]);
            int insertlimit = Integer.parseInt(args[0]);
            int insertbatch = 10;
            // Integer division drops any remainder: an insertlimit of 1005 gives 100 rounds of 10.
            int insertrounds = insertlimit / insertbatch;
            // Never ends normally; main leaves only through an exception.
            while (true) {
                cycle = cycle + 1;
                String highPartitionOffsets = "kafka_auto"+"_" + (cycle);
                System.out.println("info write:" + highPartitionOffsets);
                long at = System.currentTimeMillis();
                for (int i = 0; i < insertrounds; i++) {
                    test.makeData(topic_id, producer, highPartitionOffsets, insertbatch, i, datagn, fix_datafactor);
                    // Progress is printed at most on every 100th round, and only if 10 s have
                    // passed since the last print.
                    if (i % 100 == 0 && (System.currentTimeMillis() - at) > 10000) {
                        String at_str = DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(System.currentTimeMillis()));
                        System.out.println("info write:" + highPartitionOffsets + "," + i + "," + at_str);
                        at = System.currentTimeMillis();
                    }
                }
                // Stored after the batch, so the timestamp is when writing finished. Cycle 4 is
                // the first to push a name (kafka_auto_1) out, and partitions_lock reaches 3 at
                // cycle 6. The loop below then removes one name, and from then on each cycle adds
                // one name and removes one.
                partitions.put(highPartitionOffsets, System.currentTimeMillis());
                // Blocks further writing until one waiting name is removed, which happens at the
                // latest once the oldest has waited 30 minutes.
                while (partitions_lock.size() >= maxfilenumbers) {
                    long eldest_at = System.currentTimeMillis();
                    String remove_highPartitionOffsets = "";
                    for (Map.Entry<String, Long> kv : partitions_lock.entrySet()) {
                        String key = kv.getKey();
                        Long val = kv.getValue();
                        // eldest_at starts at now, so any past timestamp replaces it and the entry
                        // with the smallest write time is picked.
                        if (val < eldest_at) {
                            eldest_at = val;
                            remove_highPartitionOffsets = key;
                        }
                    }
                    String finalRemove_highPartitionOffsets = remove_highPartitionOffsets;
                    boolean do_remove = false;
                    // 30分钟 remove
                    if (System.currentTimeMillis() - eldest_at > 30 * 60 * 1000) {
                        do_remove = true;
                    } else {
                        try {
                            JSONObject json_ret = SparkSqlExecutor.executeSql(" /*ydb.pushdown('->')*/select count(*) as cnt from ydb_example_trade where ydbpartion='" + finalRemove_highPartitionOffsets + "' /*('<-')pushdown.ydb*/");
                            System.out.println("info check::" + finalRemove_highPartitionOffsets + "," + json_ret.toString());
                            int cnt = json_ret.getJSONArray("list").getJSONObject(0).getInt("cnt");
                            do_remove = cnt >= insertlimit;
                            System.out.println("info isremove::" + finalRemove_highPartitionOffsets + "," + do_remove);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            System.out.println("execute" + finalRemove_highPartitionOffsets + "," + e.toString());
                        }
                    }
                    if (do_remove) {
                        // Removed before the queries below, so a failing count or drop neither
                        // keeps the name waiting nor retries it.
                        partitions_lock.remove(finalRemove_highPartitionOffsets);
                        {
                            try {
                                // Logs the final count against insertlimit and up to 10 sample
                                // rows before the drop.
                                JSONObject json_ret = SparkSqlExecutor.executeSql(" /*ydb.pushdown('->')*/select count(*) as cnt from ydb_example_trade where ydbpartion='" + finalRemove_highPartitionOffsets + "' /*('<-')pushdown.ydb*/");
                                System.out.println("info count:" + finalRemove_highPartitionOffsets + "," + json_ret.toString());
                                int cnt = json_ret.getJSONArray("list").getJSONObject(0).getInt("cnt");
                                System.out.println("removeresult:" + finalRemove_highPartitionOffsets + "," + (cnt >= insertlimit) + "," + cnt + "," + insertlimit);
                                json_ret = SparkSqlExecutor.executeSql(" /*ydb.pushdown('->')*/select * from ydb_example_trade where ydbpartion='" + finalRemove_highPartitionOffsets + "' limit 10 /*('<-')pushdown.ydb*/");
                                System.out.println("removecontent:" + finalRemove_highPartitionOffsets + "," + json_ret.toString());
                            } catch (Throwable e) {
                                e.printStackTrace();
                                System.out.println("execute" + finalRemove_highPartitionOffsets + "," + e.toString());
                            }
                        }
                        {
                            try {
                                JSONObject json_ret = SparkSqlExecutor.executeSql(" /*ydb.pushdown('->')*/drop table ydb_example_trade partions " + finalRemove_highPartitionOffsets + " /*('<-')pushdown.ydb*/");
                                System.out.println("info drop:" + finalRemove_highPartitionOffsets + "," + json_ret.toString());
                            } catch (Throwable e) {
                                e.printStackTrace();
                                System.out.println("execute" + finalRemove_highPartitionOffsets + "," + e.toString());
                            }
                        }
                        // Short pause after a drop, compared with 60 s while waiting for rows to
                        // arrive.
                        Thread.sleep(10000);
                    } else {
                        Thread.sleep(60 * 1000);
                    }
                }
            }


        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
