package cn.net.valmedor;

/**
 * One row of a select answer: the document it came from and its values in facet.field order.
 */
public class TopNTermValue {
	public final FieldKey key;
	public final String[] row;

	public TopNTermValue(FieldKey key, String[] row) {
		this.key = key;
		this.row = row;
	}

	@Override
	public String toString() {
		return key + "=" + java.util.Arrays.toString(row);
	}
}
