package cn.net.zalsaza.ydb.handle;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * One row of a ydb table as the record readers of YdbMapHiveTableInputFormat hand it to Hive: one
 * value per column, null for a missing value. Written as the column count, then per column a
 * null flag and the value's text.
 */
public abstract class Ya100WriteableBase implements Writable {
	protected Object[] cols;

	public Object[] getCols() {
		return cols;
	}

	public void setCols(Object[] cols) {
		this.cols = cols;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(cols.length);
		for (Object o : cols) {
			out.writeBoolean(o != null);
			if (o != null) {
				out.writeUTF(String.valueOf(o));
			}
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		cols = new Object[in.readInt()];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = in.readBoolean() ? in.readUTF() : null;
		}
	}
}
