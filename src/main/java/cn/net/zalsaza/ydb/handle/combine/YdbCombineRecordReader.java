/*
 * Reads the children of a combined split one after another through the given input format, as one
 * record stream. Each child's reader is opened only when the previous one is exhausted, and is
 * closed before the next opens. Before each reader is created the job configuration gets that
 * child's file, start and length. Progress counts the bytes of children already finished.
 */
package cn.net.zalsaza.ydb.handle.combine;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class YdbCombineRecordReader<K, V> implements RecordReader<K, V> {

	protected YdbCombineInputSplit split;
	protected FileInputFormat<K, V> format;
	protected JobConf jc;
	protected Reporter reporter;

	protected FileSystem fs;

	protected int idx;
	protected long progress;
	protected RecordReader<K, V> curReader;

	public YdbCombineRecordReader(JobConf job, YdbCombineInputSplit split,
			Reporter reporter, FileInputFormat<K, V> format) throws IOException {
		this.split = split;
		this.jc = job;
		this.format = format;
		this.reporter = reporter;

		this.idx = 0;
		this.curReader = null;
		this.progress = 0;

		// Opens the first child's reader so createKey and createValue have a reader to delegate
		// to; with an empty split none is opened.
		initNextRecordReader();
	}

	@Override
	public K createKey() {
		return curReader.createKey();
	}

	@Override
	public V createValue() {
		return curReader.createValue();
	}

	@Override
	public long getPos() throws IOException {
		// Reports bytes of fully read children, not the position inside the current one.
		return progress;
	}

	@Override
	public void close() throws IOException {
		if (curReader != null) {
			curReader.close();
			curReader = null;
		}
	}

	@Override
	public float getProgress() throws IOException {
		// Example: children of 100 and 300 bytes, first finished: progress is 100, and 100/400
		// gives 0.25; min caps the result at 1.
		return Math.min(1.0f, progress / (float) (split.getLength()));
	}

	@Override
	public boolean next(K key, V value) throws IOException {
		// An exhausted or empty child makes the loop open the next one and retry, so empty
		// children are skipped; false only once every child is used.
		while ((curReader == null) || !curReader.next(key, value)) {
			if (!initNextRecordReader()) {
				return false;
			}
		}
		return true;
	}

	protected boolean initNextRecordReader() throws IOException {
		if (curReader != null) {
			curReader.close();
			curReader = null;
			// idx already points past the reader just closed, so idx - 1 is the child whose length
			// is now counted as done.
			if (idx > 0) {
				progress += split.getLength(idx - 1);
			}
		}
		if (idx == split.getall().size()) {
			return false;
		}
		reporter.progress();
		InputSplit split1 = split.getall().get(idx);

		// Both the new and old FileSplit APIs are handled, so the inner reader and later code see
		// the current child's file in the job config.
		if (split1 instanceof FileSplit) {
			FileSplit fs = (FileSplit) split1;
			jc.set("mapreduce.map.input.file", fs.getPath().toString());
			jc.setLong("mapreduce.map.input.start", fs.getStart());
			jc.setLong("mapreduce.map.input.length", fs.getLength());
		} else if (split1 instanceof org.apache.hadoop.mapred.FileSplit) {
			org.apache.hadoop.mapred.FileSplit fs = (org.apache.hadoop.mapred.FileSplit) split1;
			jc.set("mapreduce.map.input.file", fs.getPath().toString());
			jc.setLong("mapreduce.map.input.start", fs.getStart());
			jc.setLong("mapreduce.map.input.length", fs.getLength());
		}
		try {
			curReader = format.getRecordReader(split1, jc, reporter);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		idx++;
		return true;
	}
}
