/*
 * Typed form of a top-N result map as filled by parseResult: a unique-group counter, a document
 * count and the Aggregator list.
 */
package cn.net.valmedor;

import java.util.ArrayList;

public class GroupByTopNResult {
	public GroupbyUniqCounter recordCount;
	public TopNRecordCount topRecordCount;
	public ArrayList<Aggregator> list;
	@Override
	public String toString() {
		return "GroupbyTopNResult [recordcount=" + recordCount
				+ " topNrecordCount=" + topRecordCount + ", list=" + list
				+ "]";
	}
	
	
}
