package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top N of a select on one segment, and the merge of such results.
 * A result map holds "count" (TopNRecordCount objects) and "list": one Object[] per document,
 * {index, segment, docid, Object[] sort values}, best first. The sort values are the terms or
 * numbers of the facet.cross.sort.fl fields, so results of different segments compare.
 */
public class TopNQuery {
	public static Logger logger = LoggerFactory.getLogger("zalsaza.TopNQuery");

	/**
	 * tag is the index (shard path) the segment belongs to; the segment number is the reader's
	 * place among the readers stage 1 registered with ExportSender for this request.
	 */
	public HashMap<String, Object> search(YdbLeafReader reader, SolrParams params, IndexSchema schema, DocSet docs, String tag, String debugInfo, long[] stamps, long timetaken) {
		long start = System.currentTimeMillis();
		CrossSortConfig sort = new CrossSortConfig(params, schema);
		int topLimit = Math.max(params.getInt("facet.cross.offset", 0) + params.getInt("facet.cross.limit", 100), 0);
		int segment = ExportSender.segmentOf(tag, params, reader);
		TopNRecordCount count = new TopNRecordCount();
		count.addCount(docs.size());
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		if (topLimit > 0 && docs.size() > 0) {
			if (sort.hasSortFields) {
				MultiFieldReader sortReader = new MultiFieldReader(sort.sortFields, reader.parent, schema, reader, reader.contex.reader(), params);
				Comparator<Object[]> cmp = itemComparator(sort.desc);
				PriorityQueue<Object[]> top = new PriorityQueue<Object[]>(topLimit, Collections.reverseOrder(cmp));
				for (DocIterator it = docs.iterator(); it.hasNext();) {
					int doc = it.nextDoc();
					Object[] keys = new Object[sort.sortFields.length];
					for (int i = 0; i < keys.length; i++) {
						keys[i] = sortReader.accessors[i].getKey(doc);
					}
					Object[] item = new Object[] { tag, segment, doc, keys };
					if (top.size() < topLimit) {
						top.add(item);
					} else if (cmp.compare(top.peek(), item) > 0) {
						top.add(item);
						top.poll();
					}
				}
				list.addAll(top);
				Collections.sort(list, cmp);
			} else {
				for (DocIterator it = docs.iterator(); it.hasNext() && list.size() < topLimit;) {
					list.add(new Object[] { tag, segment, it.nextDoc(), new Object[0] });
				}
			}
		}
		long end = System.currentTimeMillis();
		count.addDebugMsg(debugInfo + "@" + count.getCount() + "@" + timetaken + "@" + (end - start));
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("count", count.toObjects());
		result.put("list", list.toArray(new Object[list.size()]));
		return result;
	}

	/** Writes the rows of one segment to the writer (see ExportTopN). */
	public HashMap<String, Object> export(ExportWriter writer, YdbLeafReader reader, SolrParams params, IndexSchema schema, DocSet docs, String tag, String debugInfo, long[] stamps) {
		return ExportTopN.exportTopN(writer, reader, params, schema, docs, tag, debugInfo, stamps);
	}

	/**
	 * Adds up the counts and keeps the best facet.cross.offset + facet.cross.limit documents, in
	 * order, dropping the first facet.cross.offset of them.
	 */
	public HashMap<String, Object> mergeResults(List<HashMap<String, Object>> results, SolrParams params, IndexSchema schema) {
		int offset = params.getInt("facet.cross.offset", 0);
		int limit = params.getInt("facet.cross.limit", 100);
		CrossSortConfig sort = new CrossSortConfig(params, schema);
		TopNRecordCount count = new TopNRecordCount();
		ArrayList<Object[]> all = new ArrayList<Object[]>();
		for (HashMap<String, Object> r : results) {
			if (r == null) {
				continue;
			}
			if (r.get("count") != null) {
				count.merge(new TopNRecordCount((Object[]) r.get("count")));
			}
			Object[] list = (Object[]) r.get("list");
			if (list != null) {
				for (Object o : list) {
					all.add((Object[]) o);
				}
			}
		}
		if (sort.hasSortFields) {
			Collections.sort(all, itemComparator(sort.desc));
		}
		ArrayList<Object> page = new ArrayList<Object>();
		for (int i = offset; i < all.size() && i < offset + limit; i++) {
			page.add(all.get(i));
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("count", count.toObjects());
		result.put("list", page.toArray(new Object[page.size()]));
		return result;
	}

	static Comparator<Object[]> itemComparator(final boolean[] desc) {
		return new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				Object[] ka = (Object[]) a[3];
				Object[] kb = (Object[]) b[3];
				for (int i = 0; i < desc.length; i++) {
					int c = TopNTermNumCmp.compareValue(ka[i], kb[i], desc[i]);
					if (c != 0) {
						return c;
					}
				}
				return 0;
			}
		};
	}
}
