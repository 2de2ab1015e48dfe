package cn.net.zalsaza.ydb.handle.more;

import org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

/**
 * Output of the session tables ydb_more_session and ydb_page_session (YdbSqlHeartBeat.init): each
 * row one line of text in the session's partition folder, without the key, read back line by line.
 */
public class YdbMoreTextOutputFormat<K extends WritableComparable, V extends Writable> extends HiveIgnoreKeyTextOutputFormat<K, V> {
}
