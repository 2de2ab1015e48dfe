package cn.net.valmedor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A time window (priority stamp) shared by the directories reading under it. A lower value reads
 * first.
 */
public class BlockFileRef {
	private final AtomicLong value;

	public BlockFileRef(long value) {
		this.value = new AtomicLong(value);
	}

	public long getValue() {
		return value.get();
	}

	public void setValue(long v) {
		value.set(v);
	}

	@Override
	public String toString() {
		return String.valueOf(value.get());
	}
}
