/*
 * Input format that wraps another FileInputFormat, named by RAW_INPUT_FORMAT and defaulting to
 * TextInputFormat. getSplits sizes splits from the total bytes of the input paths and from the
 * cluster capacity reported by ExecutorStats. It asks the wrapped format for splits under those
 * limits and deals the length-sorted results round-robin into fewer YdbCombineInputSplit groups.
 * getRecordReader reads one such group through YdbCombineRecordReader, using a fresh instance of
 * the wrapped format.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.handle.combine.YdbCombineInputSplit;
import cn.net.zalsaza.ydb.handle.combine.YdbCombineRecordReader;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.ExecutorStats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.log4j.Logger;

public class YdbCombineInputFormat<K extends WritableComparable, V extends Writable> implements
        InputFormat<K, V> {
    private static Logger LOG = Logger.getLogger("zalsaza.YdbCombineInputFormat");

    /**
     * Configuration key whose value is the class name of the wrapped FileInputFormat.
     */
    public static String RAW_INPUT_FORMAT = "ydb.combine.input.format.raw.format";

    /**
     * Creates a new instance by reflection on each call. A TextInputFormat is configured with the
     * job before use. Any failure, such as an unknown class, a class that is not a FileInputFormat
     * or one with no no-argument constructor, is rethrown as IOException.
     */
    public FileInputFormat<K, V> getInputformat(JobConf job) throws IOException {
        String inputformatc = job.get(RAW_INPUT_FORMAT,
                "org.apache.hadoop.mapred.TextInputFormat");
        if (inputformatc == null) {
            throw new IOException(RAW_INPUT_FORMAT + " has not set ");
        }
        try {
            FileInputFormat tex = (FileInputFormat<K, V>) Class.forName(inputformatc).newInstance();
            if (tex instanceof TextInputFormat) {
                ((TextInputFormat) tex).configure(job);
            }
            return tex;
        } catch (Throwable th) {
            throw new IOException(th);
        }
    }

    @Override
    public InputSplit[] getSplits(JobConf job, int split) throws IOException {
        // Must run before any of the ExecutorStats getters below read the job.
        ExecutorStats.prepare(job);

        int nodes = ExecutorStats.getNodeCount(job);
        int cores = Math.min(ExecutorStats.getCoresPerNode(job),
                UniqConfig.INSTANCE().Ya100ExecutorCoresMax());
        int tasksPerSplit = ExecutorStats.getTasksPerSplit(job);
        int slots = ExecutorStats.getSlotsPerNode(job);
        // Large mode multiplies slots by 8, which raises the target raw split count and so shrinks
        // each raw split.
        int latency = slots;
        if (ExecutorStats.isLargeMode(job)) {
            latency = slots * 8;
        }
        // The split-size settings go on this copy, so the caller's job keeps its own values.
        JobConf newjob = new JobConf(job);

        // Target raw split count. For example, 4 nodes, 8 cores and 2 slots give 64. A zero or
        // negative product, such as from a zero node count, throws.
        int ret = nodes * cores * latency;
        if (ret <= 0) {
            throw new IOException("split<=0");
        }
        long sumofsize = 0;
        {
            Path[] dirs = FileInputFormat.getInputPaths(job);
            FileSystem fs = FileSystem.get(job);
            for (Path dir : dirs) {
                // Sums duSize over every input path to get the total input bytes.
                sumofsize += HadoopUtil.duSize(fs, dir);
            }
        }

        long sz = 1024 * 500;

        // target size per split, never below three times the padding
        long persize = Math.max(sumofsize / ret, sz * 3);
        // Max size is persize plus twice the padding, and min size is persize plus the padding.
        // For example, 64,000,000 bytes over 64 splits is 1,000,000, which is raised to 1,536,000;
        // that gives a max of 2,560,000 and a min of 2,048,000. Both the old mapred and the newer
        // mapreduce key names are set.
        newjob.setLong("mapred.max.split.size", persize + sz * 2);
        newjob.setLong("mapreduce.input.fileinputformat.split.maxsize", persize + sz * 2);
        newjob.setLong("mapred.min.split.size", persize + sz);
        newjob.setLong("mapreduce.input.fileinputformat.split.minsize", persize + sz);

        newjob.setLong("mapreduce.input.fileinputformat.split.minsize", persize + sz);
        // Per-node and per-rack minimums get the same value, for wrapped formats that read them.
        newjob.setLong("mapreduce.input.fileinputformat.split.minsize.per.node", persize + sz);
        newjob.setLong("mapreduce.input.fileinputformat.split.minsize.per.rack", persize + sz);

        newjob.setLong("mapred.min.split.size.per.node", persize + sz);
        newjob.setLong("mapred.min.split.size.per.rack", persize + sz);

        // Number of combined groups, from slots rather than latency. For example, 64 / 3 = 21 with
        // remainder 1, which gives 22. A tasksPerSplit of zero throws ArithmeticException.
        int newsplitsize = Math.max(nodes * cores * slots / tasksPerSplit, 1);
        if (nodes * cores * slots % tasksPerSplit != 0) {
            newsplitsize++;
        }
        FileInputFormat inputformat = getInputformat(job);

        // The wrapped format receives the size-adjusted copy, with ret as its split-count hint.
        InputSplit[] sp = inputformat.getSplits(newjob, ret);
        // Ascending by length; a split whose length cannot be read compares as equal.
        Arrays.sort(sp, new Comparator<InputSplit>() {
            @Override
            public int compare(InputSplit o1, InputSplit o2) {
                try {
                    return Long.compare(o1.getLength(), o2.getLength());
                } catch (IOException e) {
                    return 0;
                }
            }
        });
        // Capped at the raw split count so that no group starts empty. With no raw splits the
        // array is empty and nothing is dealt.
        YdbCombineInputSplit[] combined = new YdbCombineInputSplit[Math.min(newsplitsize,
                sp.length)];
        for (int i = 0; i < combined.length; i++) {
            combined[i] = new YdbCombineInputSplit();
        }
        // Raw split k goes to group k mod combined.length. With 5 splits and 2 groups, group 0
        // gets the 1st, 3rd and 5th, and group 1 gets the 2nd and 4th.
        int pos = 0;
        for (InputSplit sp0 : sp) {
            combined[pos].add(sp0);
            if (++pos >= combined.length) {
                pos = 0;
            }
        }
        List<Long> lens = new ArrayList<Long>();
        for (YdbCombineInputSplit x : combined) {
            lens.add(x.getLength());
        }
        LOG.info("ya100 combine  split:" + ret + "@" + newsplitsize + "@"
                + (nodes * cores * slots) + ",persize:" + persize + ",totalsize:" + sumofsize
                + "," + combined.length + "@" + sp.length + ","
                + inputformat.getClass().getName() + ",len:" + lens.toString());
        return combined;
    }

    @Override
    public RecordReader<K, V> getRecordReader(InputSplit split, JobConf job, Reporter reporter)
            throws IOException {
        // The split must be a YdbCombineInputSplit produced by getSplits; any other type throws
        // ClassCastException.
        YdbCombineInputSplit csplit = (YdbCombineInputSplit) split;

        return new YdbCombineRecordReader<K, V>(job, csplit, reporter, getInputformat(job));
    }
}
