/*
 * Generates synthetic wide records of random coded strings and writes them either to a Kafka topic
 * or to an HDFS file, depending on command-line flags. main reads the arguments as flag/value
 * pairs, builds one Writer for the chosen target, calls printBatch 10 × n times and then closes
 * the writer. Each printBatch call fills a shared base map with fields that stay fixed for that
 * call. It then refreshes a second group of fields ten times and emits 100 copies per refresh with
 * per-record fields added, so one call hands 1,000 maps to the writer. Many optional fields pass
 * through p98empty, which leaves most of them empty.
 */
package cn.net.zalsaza.ydb.server.reader.kafka.demo.bcp;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.clients.producer.KafkaProducer;

public class BCP {

    /**
     * The output target is chosen once, before any data is generated, and only by looking up flags
     * in the parsed map, so flags the code never reads are stored and ignored.
     */
    public static void main(String[] args) throws IOException {
        //工具输入输出的方式
        // -f 输出到hdfs指定文件路径
        // -tp kafka 写入到 -topic 指定的topic

        HashMap<String, String> conf = new HashMap<>();

        // Arguments are consumed two at a time: the first of each pair is trimmed and becomes the
        // key, and the next becomes its value. For example, "-n 2 -tp kafka" gives {-n=2,
        // -tp=kafka}. With an odd count the last key maps to null, and a repeated key keeps its
        // last value.
        ArrayDeque<String> queue = new ArrayDeque<>(Arrays.asList(args));
        String arg = queue.poll();
        while (arg != null) {
            conf.put(arg.trim(), queue.poll());
            arg = queue.poll();
        }

        // -n is required: a missing or non-numeric value makes Integer.parseInt throw
        // NumberFormatException before any writer is built.
        int n = Integer.parseInt(conf.get("-n"));

        // String.valueOf turns a missing -tp into the text "null", so the comparison is false and
        // the HDFS branch runs instead of a NullPointerException being thrown.
        boolean kafka = String.valueOf(conf.get("-tp")).equals("kafka");


        Writer writer = null;
        if (kafka) {

            // Without -speed the value defaults to 1024 * 10 = 10240. It is parsed as an int, so a
            // non-numeric or out-of-range value throws NumberFormatException.
            String speedLimitStr = conf.get("-speed");
            if (speedLimitStr == null) {
                speedLimitStr = Long.toString(1024 * 10L);
            }

            SpeedLimit speedLimit = new SpeedLimit(1024 * 256, "bcp", Integer.parseInt(speedLimitStr));
            String topic = conf.get("-topic");
            String servers = conf.get("-server");
            Properties props = new Properties();
            // Properties is a Hashtable and rejects null values, so a missing -server throws
            // NullPointerException here.
            props.put("bootstrap.servers", servers);
            // Both keys and values are serialized as plain strings.
            props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");

            //配置是否压缩、
            props.put("compression.type", "gzip");
            // Batches are gzip-compressed, and the producer waits up to 50 ms to fill a batch
            // before sending it.
            props.put("linger.ms", "50");

            // With acks=all a send completes only once all in-sync replicas hold the record.
            // Failed sends are retried up to 30 times, waiting 20000 ms between retries and
            // between reconnect attempts.
            props.put("acks", "all");
            props.put("retries", 30);
            props.put("reconnect.backoff.ms", 20000);
            props.put("retry.backoff.ms", 20000);
            System.out.println(topic);
            System.out.println(servers);
            KafkaProducer<String, String> producer = new KafkaProducer<String, String>(props);
            // A missing -iscombine becomes "null" here too, so only the exact text "true" turns it
            // on. -ydbpartion is passed as given and may be null.
            writer = new WriterKafka(producer, topic, speedLimit, String.valueOf(conf.get("-iscombine")).
                    equals("true"), conf.get("-ydbpartion"));
        } else {

            // Without -f the stream stays null, and WriterHdfs is constructed with null.
            FSDataOutputStream os = null;
            if (conf.get("-f") != null) {
                // The file system comes from the default Hadoop Configuration found on the
                // classpath, so the -f path resolves against whatever default file system that
                // configuration names.
                FileSystem fs = FileSystem.get(new Configuration());
                Path path = new Path(conf.get("-f"));
                fs.mkdirs(path.getParent());
                // FileSystem.create(Path) overwrites an existing file at that path.
                os = fs.create(path);
            }
            writer = new WriterHdfs(os);
        }

        // Each printBatch call writes 10 × 100 = 1000 records, so a run writes 10000 × n records.
        // For example, -n 3 gives 30 batches and 30000 records.
        int batches = 10 * n;

        for (int i = 0; i < batches; i++) {
            printBatch(writer);
        }
        writer.close();
    }

    /**
     * Three-digit prefixes for CALLING_NUM and CALLED_NUM, picked uniformly by randomGet.
     */
    static String[] phone_prefix = new String[]{"134", "170", "138", "188", "132", "186", "137", "159"};

    /**
     * Math.random() * 9999 truncates to 0..9998, and anything below 1000 gets 1000 added, so the
     * result is always four digits in 1000..9998; for example, 357 becomes 1357. Values 1000..1999
     * come up about twice as often as the others, because both r and r + 1000 land there.
     */
    public static int randomCard() {
        int r = (int) (Math.random() * 9999);
        if (r < 1000) {
            r += 1000;
        }
        return r;

    }

    /**
     * Two years in seconds, 3600 × 24 × 365 × 2 = 63072000: the width of the window that TIME and
     * CAPTURE_TIME are drawn from.
     */
    static long rand = 3600L * 24 * 365 * 2;
    /**
     * Current epoch seconds, taken once when the class loads, so every record's timestamps are
     * measured back from the same instant for the whole run.
     */
    static long tssecs = System.currentTimeMillis() / 1000;

    /**
     * All 1000 records of one call share srcip, dstip and every field set before the outer loop.
     * Only the outer-loop and inner-loop fields differ between them.
     */
    public static void printBatch(Writer writer) {
        // A "7" followed by 0..99999998 with no padding, so lengths vary: 42 gives "742" and
        // 12345678 gives "712345678". These two values also prefix SRC_IPID and DST_IPID below.
        String srcip = "7" + String.format("%d", (int) (Math.random() * 99999999));
        String dstip = "7" + String.format("%d", (int) (Math.random() * 99999999));
        HashMap<String, Object> line = new HashMap<>();
        line.put("USERID", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
        // (int)(Math.random() * 3) is 0, 1 or 2, so USERTYPE is one of W300, W301 or W302.
        line.put("USERTYPE", "W30" + (int) (Math.random() * 3));
        line.put("LOCATION", "W9999000000" + String.format("%04d", (int) (Math.random() * 9999)));
        line.put("APPLICATION", "W90000000" + String.format("%01d", (int) (Math.random() * 9)));
        // %02d only pads values under 10, so with draws up to 998 the suffix has two or three
        // digits: 5 gives "999005" and 123 gives "9990123". p98empty then usually replaces the
        // whole value with an empty string.
        line.put("APPID", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("NBDOMAIN", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("BEHAVIOR", "W60000" + String.format("%01d", (int) (Math.random() * 6)));
        line.put("AUTHTYPE", "W900000000" + String.format("%01d", (int) (Math.random() * 9)));
        line.put("PERIOD", "W400" + String.format("%01d", (int) (Math.random() * 4)));
        // Here the draw is 0..15 and %02d pads it to two digits, giving W160000 through W160015.
        line.put("NBDATASOURCE", "W1600" + String.format("%02d", (int) (Math.random() * 16)));

        line.put("NBKEYWORD", "W300000" + String.format("%01d", (int) (Math.random() * 3)));
        line.put("NBKEYWORDID", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("TERMINALID1", "W48000" + String.format("%02d", (int) (Math.random() * 48)));
        line.put("TERMINALID2", "W320000" + String.format("%02d", (int) (Math.random() * 32)));
        line.put("TERMINALID3", "#W640000" + String.format("%02d", (int) (Math.random() * 64)));
        // A fixed empty value that does not go through p98empty, so it is empty in every record.
        line.put("TERMINALNAME", "");
        line.put("NBSTORE", "W90000" + String.format("%d", (int) (Math.random() * 9)));

        line.put("TRASHRULEID", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("OBJECTID", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));

        line.put("SRC_IP", srcip);
        line.put("DST_IP", dstip);
        line.put("STRSRC_IP", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
        line.put("STRDST_IP", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
        line.put("BSATTRIBUTION", "W16000" + String.format("%02d", (int) (Math.random() * 16)));
        line.put("PHONEATTRIBUTION", "W16000" + String.format("%02d", (int) (Math.random() * 16)));
        line.put("UP_TEID", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("DOWN_TEID", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("SRC_PORT", "320" + String.format("%02d", (int) (Math.random() * 32)));
        line.put("DST_PORT", "320" + String.format("%02d", (int) (Math.random() * 32)));
        line.put("MAC", "MAC_99999900" + String.format("%02d", (int) (Math.random() * 999999)));
        line.put("DATA_SOURCE", "320" + String.format("%02d", (int) (Math.random() * 32)));
        line.put("COMPANY_NAME", "com_pany_99990" + String.format("%02d", (int) (Math.random() * 9999)));
        line.put("COUNTRY_TYPE", "C90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("CERTIFICATE_CODE", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("CERTIFICATE_TYPE", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("SESSIONID", "MAC_9999900" + String.format("%02d", (int) (Math.random() * 99999)));
        line.put("AUTH_TYPE", "9900" + String.format("%02d", (int) (Math.random() * 99)));
        line.put("AUTH_ACCOUNT", "99999900" + String.format("%02d", (int) (Math.random() * 999999)));
        line.put("IMSI", "9999900" + String.format("%02d", (int) (Math.random() * 99999)));
        line.put("EQUIPMENT_ID", "9999900" + String.format("%02d", (int) (Math.random() * 99999)));
        line.put("HARDWARE_SIGNATURE", "9999900" + String.format("%02d", (int) (Math.random() * 99999)));
        line.put("SERVICECODE", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("BASE_STATION_ID", "99900" + String.format("%02d", (int) (Math.random() * 999)));
        line.put("CONTEXT", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("LONGITUDE", "9999900" + String.format("%02d", (int) (Math.random() * 99999)));
        line.put("LATITUDE", "9999900" + String.format("%02d", (int) (Math.random() * 99999)));
        line.put("USER_AGENT", "C90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("PASSWORD", "C9999990" + String.format("%02d", (int) (Math.random() * 999999)));
        // A prefix plus two randomCard values gives an 11-digit number; for example, "138" +
        // "1357" + "4020" = "13813574020".
        line.put("CALLING_NUM", randomGet(phone_prefix) + "" + randomCard() + "" + randomCard());
        line.put("CALLED_NUM", randomGet(phone_prefix) + "" + randomCard() + "" + randomCard());
        line.put("ACTION", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("HOMEAGENT", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("AGENTGATEWAY", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("SUBNET", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("TERMINALTYPE", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("BEARPROTOCOL", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("ITEMFLAG", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("RECORDFLAG", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("SUPERCLASS", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("SUBCLASS", "990" + String.format("%02d", (int) (Math.random() * 99)));
        line.put("REMARKSTR", "990" + String.format("%02d", (int) (Math.random() * 99)));
        line.put("C1", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("C2", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("I1", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("I2", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("ROOMID", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("MAINFILE1", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("MAINFILE2", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("MAINFILE3", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("REALNAME", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("TOOLTYPE", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("TOOLNAME", "90" + String.format("%02d", (int) (Math.random() * 9)));
        line.put("SRC_AUTH_ACCOUNT", "7" + String.format("%d", (int) (Math.random() * 99999999)));
        line.put("SRC_CERTIFICATE_CODE", "990" + String.format("%02d", (int) (Math.random() * 99)));
        line.put("DATALEVEL", "990" + String.format("%02d", (int) (Math.random() * 99)));
        line.put("ACTIVEAREAID", "7" + String.format("%d", (int) (Math.random() * 99999999)));
        line.put("UPNAT_PORT", "320" + String.format("%02d", (int) (Math.random() * 32)));
        line.put("DOWNNAT_PORT", "320" + String.format("%02d", (int) (Math.random() * 32)));
        line.put("VLANID", "");
        line.put("FOUR_STATION_ID", "");
        line.put("IP_TYPE", "60" + String.format("%02d", (int) (Math.random() * 6)));
        line.put("STRHOMEAGENT", "60" + String.format("%02d", (int) (Math.random() * 6)));

        line.put("STRAGENTGATEWAY", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        // This put replaces the STRHOMEAGENT value set a few lines above, so the stored value is
        // the p98empty form.
        line.put("STRHOMEAGENT", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("BITACTION", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("SECURITY_SOFTWARE_ORGCODE", p98empty("990" + String.format("%02d", (int) (Math.random() * 99))));
        line.put("PRXOY_TOOLE_TYPE", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("PROXY_ADDRESS", p98empty("99999990" + String.format("%02d", (int) (Math.random() * 9999999))));
        line.put("PROXY_PROVIDER", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("ICP_PROVIDER", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("RECORD_ID", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("SRC_FIELDINFO", p98empty("99999990" + String.format("%02d", (int) (Math.random() * 9999999))));
        line.put("INTERRUPT_FILE", p98empty("99999990" + String.format("%02d", (int) (Math.random() * 9999999))));
        line.put("APPLICATION_LAYER_PROTOCOL", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("DATA_APPTYPE", "60" + String.format("%02d", (int) (Math.random() * 6)));
        line.put("SRC_PORT_V6", p98empty("990" + String.format("%02d", (int) (Math.random() * 99))));
        line.put("DST_PORT_V6", p98empty("990" + String.format("%02d", (int) (Math.random() * 99))));
        line.put("HARDWARESTRING_TYPE", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("ABOVE_SEALEVEL", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("LANGUAGES", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("CHINESE_LANGUAGES", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("CLINET_IP", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
        line.put("AREA_CODE", p98empty("9990" + String.format("%02d", (int) (Math.random() * 999))));
        line.put("TERMINAL_OS_VERSION", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("BROWSE_TYPE", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("BROWSE_VERSION", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("SOFTWARE_NAME", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("SOFTWARE_VERSION", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("AP_MAC", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
        line.put("THREE_STATION_ID", p98empty("990" + String.format("%02d", (int) (Math.random() * 99))));
        line.put("TERMINAL_FIELDSTRENGTH", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("X_COORDINATE", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("Y_COORDINATE", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C3", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C4", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C5", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C6", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("APN", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("ENODEB_IP", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("GUTI", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("TALIST", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("STATION_TYPE", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("NAS_IP", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("NAS_IP", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));


        line.put("C7", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C8", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C9", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C10", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C11", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C12", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C13", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C14", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
        line.put("C15", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));

        // Each pass overwrites the same keys on line, so these fields change ten times per call
        // while the earlier fields stay fixed.
        for (int i = 0; i < 10; i++) {
            // Each ID starts with the call's srcip or dstip and appends a fresh "7…" number; for
            // example, "742" + "7123" = "7427123".
            String src_ipid = srcip + "7" + String.format("%d", (int) (Math.random() * 99999999));
            String dst_ipid = dstip + "7" + String.format("%d", (int) (Math.random() * 99999999));
            line.put("SRC_IPID", src_ipid);
            line.put("DST_IPID", dst_ipid);
            String dyn_src = "7" + String.format("%d", (int) (Math.random() * 99999999));
            String str_dyn_src = "7" + String.format("%d", (int) (Math.random() * 99999999));
            String src_ipv6 = "7" + String.format("%d", (int) (Math.random() * 99999999));
            String dst_ipv6 = "7" + String.format("%d", (int) (Math.random() * 99999999));
            line.put("SRC_IPV6",p98empty(src_ipv6));
            line.put("DST_IPV6", p98empty(dst_ipv6));
            String strsrc_ipv6 = "7" + String.format("%d", (int) (Math.random() * 99999999));
            String strdst_ipv6 = "7" + String.format("%d", (int) (Math.random() * 99999999));
            line.put("STRSRC_IPV6", p98empty(strsrc_ipv6));
            line.put("STRDST_IPV6", p98empty(strdst_ipv6));

            String srcipid_ipv6 = "7" + String.format("%d", (int) (Math.random() * 99999999));
            String dstipid_ipv6 = "7" + String.format("%d", (int) (Math.random() * 99999999));
            line.put("SRC_IPIDV6", p98empty(srcipid_ipv6));
            line.put("DST_IPIDV6", p98empty(dstipid_ipv6));

            String dynami_ipv = "7" + String.format("%d", (int) (Math.random() * 99999999));
            String str_dynami_ipv = "7" + String.format("%d", (int) (Math.random() * 99999999));
            line.put("DYNAMIICIPV", p98empty(dynami_ipv));
            line.put("STRDYNAMICIPV", p98empty(str_dynami_ipv));

            line.put("STRDYNAMICIPV6", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("HOMEAGENT_IPV6", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("AGENTGATEWAY_IPV6", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("STRHOMEAGENT_IPV6", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("STRAGENTGATEWAY_IPV6", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("DYNAMICIPIDV6", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("DYNAMIICIPV6", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("PRIVATE_NATWORK_IP", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            //自定义字段
            line.put("MIX_MOBILE", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_MOBILE_SOURCE", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_IMSI", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_IMSI_SOURCE", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_IMEI", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_IMEI_SOURCE", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_MACINFO", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_MACINFO_SOURCE", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_LONGITUDE", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_LATITUDE", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));
            line.put("MIX_LOCATION_SOURCE", p98empty("7" + String.format("%d", (int) (Math.random() * 99999999))));

            // DYNAMICIP and STRDYNAMICIP are always filled, unlike the neighbouring fields that go
            // through p98empty.
            line.put("DYNAMICIP", dyn_src);
            line.put("STRDYNAMICIP", str_dyn_src);
            line.put("DYNAMICIPID", "7" + String.format("%d", (int) (Math.random() * 99999999)));

            for (int j = 0; j < 100; j++) {
                // Each record is a fresh copy of line. The per-record puts below therefore never
                // touch line, and later outer passes that overwrite line leave maps already handed
                // to the writer unchanged.
                HashMap<String, Object> map = new HashMap<>(line);
                map.put("AUTHACCOUNT", "H9999999900" + String.format("%d", (int) (Math.random() * 99999999)));
                map.put("TGDID", "H9999999900" + String.format("%d", (int) (Math.random() * 99999999)));
                // The product stays below 999999999, so the int cast cannot overflow; the suffix
                // is unpadded and varies in length.
                map.put("ID", "70" + String.format("%d", (int) (Math.random() * 999999999)));
                map.put("CLUE_ID", "30" + String.format("%01d", (int) (Math.random() * 3)));
                map.put("UPAREAID", "60000" + String.format("%01d", (int) (Math.random() * 6)));
                map.put("CLUE_SRC_SYS", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
                map.put("CLUE_DST_SYS", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
                map.put("ISP_ID", "60" + String.format("%01d", (int) (Math.random() * 6)));
                map.put("DEVICE_ID", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
                map.put("LINEID", p98empty("60" + String.format("%02d", (int) (Math.random() * 6))));
                // A random instant up to 63072000 seconds before tssecs, stored as an Integer
                // rather than a String. TIME and CAPTURE_TIME are drawn independently, so either
                // one may be the earlier.
                map.put("TIME", (int) (tssecs - Math.random() * rand));
                map.put("CAPTURE_TIME", (int) (tssecs - Math.random() * rand));
                writer.writer(map);
            }

        }


    }


    /**
     * A fixed, ordered array of column names; many of its names match keys that printBatch puts
     * into each record map.
     */
    static String[] colname = new String[]{"USERID", "USERTYPE", "LOCATION", "APPLICATION", "APPID", "NBDOMAIN", "BEHAVIOR",
            "AUTHTYPE", "AUTHACCOUNT", "PERIOD", "NBDATASOURCE", "TIME", "NBKEYWORD", "NBKEYWORDID", "TERMINALID1", "TERMINALID2",
            "TERMINALID3", "TERMINALNAME", "TGDID", "NBSTORE", "TRASHRULEID", "OBJECTID", "ID", "CLUE_ID", "UPAREAID", "CLUE_SRC_SYS", "CLUE_DST_SYS", "ISP_ID",
            "DEVICE_ID", "LINEID", "SRC_IP", "DST_IP", "SRC_IPID", "DST_IPID", "STRSRC_IP", "STRDST_IP", "BSATTRIBUTION", "PHONEATTRIBUTION",
            "UP_TEID", "DOWN_TEID", "SRC_PORT", "DST_PORT", "MAC", "CAPTURE_TIME", "DATA_SOURCE", "COMPANY_NAME", "COUNTRY_TYPE", "CERTIFICATE_CODE",
            "CERTIFICATE_TYPE", "SESSIONID", "AUTH_TYPE", "AUTH_ACCOUNT", "IMSI", "EQUIPMENT_ID", "HARDWARE_SIGNATURE", "SERVICECODE",
            "BASE_STATION_ID", "CONTEXT", "LONGITUDE", "LATITUDE", "USER_AGENT", "PASSWORD", "CALLING_NUM", "CALLED_NUM", "DYNAMICIP", "STRDYNAMICIP",
            "DYNAMICIPID", "ACTION", "HOMEAGENT", "AGENTGATEWAY", "SUBNET", "TERMINALTYPE", "BEARPROTOCOL", "ITEMFLAG", "RECORDFLAG", "SUPERCLASS",
            "SUBCLASS", "REMARKSTR", "C1", "C2", "I1", "I2", "ROOMID", "MAINFILE1", "MAINFILE2", "MAINFILE3", "REALNAME", "TOOLTYPE", "TOOLNAME", "SRC_AUTH_ACCOUNT",
            "SRC_CERTIFICATE_CODE", "DATALEVEL", "ACTIVEAREAID", "UPNAT_PORT", "DOWNNAT_PORT", "VLANID", "FOUR_STATION_ID", "IP_TYPE", "SRC_IPV6", "DST_IPV6", "STRSRC_IPV6", "STRDST_IPV6",
            "SRC_IPIDV6", "DST_IPIDV6", "DYNAMIICIPV6", "STRDYNAMICIPV6", "DYNAMICIPIDV6", "STRHOMEAGENT", "STRAGENTGATEWAY", "HOMEAGENT_IPV6", "AGENTGATEWAY_IPV6", "STRHOMEAGENT_IPV6", "STRAGENTGATEWAY_IPV6",
            "BITACTION", "SECURITY_SOFTWARE_ORGCODE", "PRXOY_TOOLE_TYPE", "PROXY_ADDRESS", "PROXY_PROVIDER", "ICP_PROVIDER", "RECORD_ID", "SRC_FIELDINFO", "INTERRUPT_FILE", "APPLICATION_LAYER_PROTOCOL",
            "DATA_APPTYPE", "SRC_PORT_V6", "DST_PORT_V6", "HARDWARESTRING_TYPE", "ABOVE_SEALEVEL", "LANGUAGES", "CHINESE_LANGUAGES", "CLINET_IP", "AREA_CODE", "TERMINAL_OS_VERSION",
            "BROWSE_TYPE", "BROWSE_VERSION", "SOFTWARE_NAME", "SOFTWARE_VERSION", "AP_MAC", "THREE_STATION_ID", "TERMINAL_FIELDSTRENGTH", "X_COORDINATE", "Y_COORDINATE", "C3",
            "C4", "C5", "APN", "ENODEB_IP", "GUTI", "TALIST", "STATION_TYPE", "NAS_IP", "PRIVATE_NATWORK_IP", "MIX_MOBILE", "MIX_MOBILE_SOURCE", "MIX_IMSI",
            "MIX_IMSI_SOURCE", "MIX_IMEI", "MIX_IMEI_SOURCE", "MIX_MACINFO", "MIX_MACINFO_SOURCE", "MIX_LONGITUDE", "MIX_LATITUDE", "MIX_LOCATION_SOURCE",
            "C6", "C7", "C8", "C9", "C10", "C11", "C12", "C13", "C14", "C15"};

    // 约98%的概率返回空串，否则返回带前缀"8"的值
    public static String p98empty(String str) {
        // Math.random() * 100.0 lies in [0, 100), so only draws above 98 keep the value; for
        // example, 0.985 gives 98.5 and returns "8" + str.
        if (Math.random() * 100.0 > 98) {
            return "8" + str;
        }
        return "";
    }

    /**
     * (int)(Math.random() * length) is an index from 0 to length - 1, each about equally likely.
     * An empty array has no valid index and throws ArrayIndexOutOfBoundsException.
     */
    public static String randomGet(String[] data) {
        return data[(int) (Math.random() * data.length)];

    }
}
