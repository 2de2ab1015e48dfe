package cn.net.valmedor;

import java.io.Serializable;

/**
 * Points at one document of a select: the shard index path, the segment ordinal within it and the
 * doc id within that segment. Stage 1 of a select sends these keys back, stage 2 reads the row
 * values of each key and returns them keyed by it.
 */
public class FieldKey implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String index;
	public final int segment;
	public final int docid;

	public FieldKey(String index, int segment, int docid) {
		this.index = index;
		this.segment = segment;
		this.docid = docid;
	}

	@Override
	public int hashCode() {
		return (index.hashCode() * 31 + segment) * 31 + docid;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FieldKey)) {
			return false;
		}
		FieldKey k = (FieldKey) o;
		return docid == k.docid && segment == k.segment && index.equals(k.index);
	}

	@Override
	public String toString() {
		return index + "@" + segment + "@" + docid;
	}
}
