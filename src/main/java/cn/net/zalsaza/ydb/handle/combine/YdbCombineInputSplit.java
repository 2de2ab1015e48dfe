/*
 * Holds a list of Hadoop input splits and presents them as one file split. write stores the count
 * and, per child, its class name followed by its own fields; readFields rebuilds each child by
 * loading that class from the cached configuration and letting it read its fields in the same
 * order. The length is the sum of the children's lengths, the locations are the union of their
 * hosts, and the path is taken from the first child.
 */
package cn.net.zalsaza.ydb.handle.combine;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.SplitLocationInfo;
import org.apache.hive.common.util.ReflectionUtil;

public class YdbCombineInputSplit extends FileSplit implements Serializable,
		InputSplit {

	private static final long serialVersionUID = -2435322688373193038L;

	private ArrayList<InputSplit> splitlist = new ArrayList<InputSplit>();

	private ClassLoader classLoader = Thread.currentThread()
			.getContextClassLoader();
	{
		if (classLoader == null) {
			classLoader = Configuration.class.getClassLoader();
		}
	}

	public void add(InputSplit split) {
		this.splitlist.add(split);
	}

	public ArrayList<InputSplit> getall() {
		return splitlist;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Wire format: int count, then for each child a UTF class name and the child's own bytes;
		// readFields must consume them in exactly this order.
		out.writeInt(splitlist.size());
		for (InputSplit split : splitlist) {
			out.writeUTF(split.getClass().getName());
			split.write(out);
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		try {
			// A fresh list, so reading into a reused instance does not append to old children.
			splitlist = new ArrayList<InputSplit>();
			int len = in.readInt();
			Configuration conf = UniqConfig.INSTANCE().getConfCache();
			for (int i = 0; i < len; i++) {
				// Classes are resolved through the configuration cached in UniqConfig, not one
				// passed in.
				Class inputSplitClass = conf.getClassByName(in.readUTF());
				InputSplit split = (InputSplit) ReflectionUtil.newInstance(
						inputSplitClass, conf);
				split.readFields(in);
				splitlist.add(split);
			}
		} catch (Throwable e) {
			throw new IOException(e);
		}
	}

	public long getLength(int i) throws IOException {
		return splitlist.get(i).getLength();
	}

	@Override
	public long getLength() {
		long r = 0;
		for (InputSplit s : splitlist) {
			try {
				// A child whose length throws adds nothing; children of 100 and 200 bytes give
				// 300.
				r += s.getLength();
			} catch (IOException ignored) {
			}
		}
		return r;
	}

	@Override
	public String[] getLocations() throws IOException {
		// The set drops duplicate hosts, and its iteration order, not child order, decides the
		// array order.
		HashSet<String> locations = new HashSet<String>();
		for (InputSplit s : splitlist) {
			locations.addAll(Arrays.asList(s.getLocations()));
		}
		return locations.toArray(new String[0]);
	}

	public SplitLocationInfo[] getLocationInfo() throws IOException {
		return new SplitLocationInfo[0];
	}

	// path of the first contained split
	@Override
	public Path getPath() {
		// An empty list throws IndexOutOfBoundsException; a first child of neither FileSplit type
		// gives null.
		InputSplit split = splitlist.get(0);
		if (split instanceof org.apache.hadoop.mapreduce.lib.input.FileSplit)
			return ((org.apache.hadoop.mapreduce.lib.input.FileSplit) split)
					.getPath();
		else if (split instanceof FileSplit)
			return ((FileSplit) split).getPath();
		return null;
	}

}
