package cn.net.zalsaza.ydb.handle;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

/**
 * Input of the session tables ydb_more_session and ydb_page_session (YdbSqlHeartBeat.init): their
 * text files, one row a line, dealt into the number of splits YdbCombineInputFormat fixes from the
 * executor counts.
 */
public class Ya100FixNumCombineTextInputFormat extends YdbCombineInputFormat<LongWritable, Text> {
}
