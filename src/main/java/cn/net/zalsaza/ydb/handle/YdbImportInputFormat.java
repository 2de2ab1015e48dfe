/*
 * Combine input format for imports. Before computing splits, it reads the query text from the job
 * and, when the query contains a where clause with Ylocation(...), uses that argument as the input
 * path list. getRecordReader also caps the line length for Hadoop's line record reader before
 * reading a combined split.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.handle.combine.YdbCombineInputSplit;
import cn.net.zalsaza.ydb.handle.combine.YdbCombineRecordReader;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.ConfigInitializer;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class YdbImportInputFormat<K extends WritableComparable, V extends Writable> extends
        YdbCombineInputFormat<K, V> {
    private static Logger LOG = Logger.getLogger("zalsaza.YdbImportInputFormat");

    public static void main(String[] args) {
        System.out.println(YdbImportInputFormat.match("select * from table where Ylocation('xxx') "));
    }

    public static String spacemaybe = "\\s*?";
    /**
     * Lazily matches characters other than '(', ')' and '|', so a Ylocation argument cannot
     * contain parentheses.
     */
    public static String all = "[^\\(|\\)]*?";


    public static String match(String sql) {
        int flags = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;

        // DOTALL and CASE_INSENSITIVE let "WHERE ... ylocation(...)" span lines in any case. The
        // greedy ".*" picks the last Ylocation after "where". For "where Ylocation('xxx') ", group
        // 1 is 'xxx', and removing single quotes, double quotes and spaces leaves xxx.
        Pattern pattern = Pattern.compile("where.*Ylocation\\((" + all + ")\\).*", flags);
        Matcher matcher = pattern.matcher(sql);

        if (matcher.find()) {
            String inputpath = matcher.group(1).replaceAll("\"", "").replaceAll(" ", "")
                    .replaceAll("'", "");
            LOG.info("set inputpath=" + inputpath);
            return inputpath;
        } else {
            return null;
        }
    }


    @Override
    public InputSplit[] getSplits(JobConf job, int split) throws IOException {
        String cmd = ConfigInitializer.getQuery(job);
        String x = match(cmd);
        // With no match the job keeps its configured input paths. A match replaces them on the
        // caller's job itself, and commas in the argument separate several paths.
        if (x != null) {
            FileInputFormat.setInputPaths(job, x);
        }
        return super.getSplits(job, split);
    }

    @Override
    public RecordReader<K, V> getRecordReader(InputSplit split, JobConf job, Reporter reporter)
            throws IOException {
        // Set on the job before the reader is built, so that Hadoop's line record reader uses
        // maxLineLimit as its maximum line length.
        job.setInt("mapreduce.input.linerecordreader.line.maxlength",
                UniqConfig.INSTANCE().maxLineLimit());
        YdbCombineInputSplit csplit = (YdbCombineInputSplit) split;

        return new YdbCombineRecordReader<K, V>(job, csplit, reporter, getInputformat(job));
    }
}
