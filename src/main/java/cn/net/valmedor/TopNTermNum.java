package cn.net.valmedor;

/**
 * A document of one segment with the numbers of its sort fields, kept in the top-N queue of an
 * export.
 */
public class TopNTermNum {
	public final int docid;
	public final Number[] values;

	public TopNTermNum(int docid, Number[] values) {
		this.docid = docid;
		this.values = values;
	}
}
