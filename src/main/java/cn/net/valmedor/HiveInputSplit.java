package cn.net.valmedor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;

/**
 * The part of a ydb table scan one worker answers (ExecutorStats.computeSplits): which worker
 * (its executor id, process, host, address and socket port, and its executor index), the native
 * statement it runs, and the Hive column types its rows are turned into.
 */
public class HiveInputSplit implements InputSplit {
	public Integer executorId = 0;
	public String pid = "";
	public String hostname = "";
	public String localIp = "";
	public int port;
	public int index;
	public String sql = "";
	public long globalId;
	public String columnTypes = "";

	public HiveInputSplit() {
	}

	public HiveInputSplit(Integer executorId, String pid, String hostname, String localIp, int port,
			int index, String sql, long globalId, String columnTypes) {
		this.executorId = executorId;
		this.pid = pid;
		this.hostname = hostname;
		this.localIp = localIp;
		this.port = port;
		this.index = index;
		this.sql = sql;
		this.globalId = globalId;
		this.columnTypes = columnTypes;
	}

	@Override
	public long getLength() {
		return 0;
	}

	@Override
	public String[] getLocations() {
		return new String[] { hostname };
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(executorId);
		Text.writeString(out, pid);
		Text.writeString(out, hostname);
		Text.writeString(out, localIp);
		out.writeInt(port);
		out.writeInt(index);
		Text.writeString(out, sql);
		out.writeLong(globalId);
		Text.writeString(out, columnTypes);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		executorId = in.readInt();
		pid = Text.readString(in);
		hostname = Text.readString(in);
		localIp = Text.readString(in);
		port = in.readInt();
		index = in.readInt();
		sql = Text.readString(in);
		globalId = in.readLong();
		columnTypes = Text.readString(in);
	}

	@Override
	public String toString() {
		return "HiveInputSplit[" + localIp + ":" + port + ",index:" + index + ",execid:" + executorId
				+ ",pid:" + pid + ",sql:" + sql + "]";
	}
}
