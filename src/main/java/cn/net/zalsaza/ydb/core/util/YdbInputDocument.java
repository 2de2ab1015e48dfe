package cn.net.zalsaza.ydb.core.util;

import java.util.Arrays;
import java.util.List;

/**
 * One row to write: field names with their values in the order added. A name added twice holds
 * several values. txid is set when the row goes through the write-ahead log. Serialized with Kryo
 * (KryoSerializer), hence the plain fields.
 */
public class YdbInputDocument {
	private String[] names;
	private Object[] values;
	private int size = 0;
	private long txid = 0;

	private YdbInputDocument() {
		this(8);
	}

	public YdbInputDocument(int size) {
		names = new String[Math.max(size, 1)];
		values = new Object[Math.max(size, 1)];
	}

	public void addField(String name, Object value) {
		if (size == names.length) {
			names = Arrays.copyOf(names, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		names[size] = name;
		values[size] = value;
		size++;
	}

	public boolean containsKey(String name) {
		return getNames().contains(name);
	}

	/**
	 * The first value of name, or null.
	 */
	public Object getFieldValue(String name) {
		int i = getNames().indexOf(name);
		return i < 0 ? null : values[i];
	}

	public List<String> getNames() {
		return Arrays.asList(names).subList(0, size);
	}

	public List<Object> getValues() {
		return Arrays.asList(values).subList(0, size);
	}

	public int size() {
		return size;
	}

	public long getTxid() {
		return txid;
	}

	public void setTxid(long txid) {
		this.txid = txid;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(names[i]).append("=").append(values[i]);
		}
		return sb.append("}").toString();
	}
}
