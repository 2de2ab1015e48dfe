package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;

/**
 * The two stages of a select. Stage 1 finds the best documents (TopNQuery) and keeps the segment
 * readers it used, keyed by index and mdrill.crc.key.set; stage 2 gets the documents chosen by the
 * master (mdrill.crc.key.get.crclist) and reads their output columns from those same readers.
 */
public class ExportSender {
	static class Lazy {
		static final ObjectCache<String, YdbLeafReader[]> readers = new ObjectCache<String, YdbLeafReader[]>(new TimerPools("ExportSender_crc_cache_timer"), UniqConfig.INSTANCE().Stagesnapshop(), null);
	}

	/** How many select stage-1 reader sets are kept now. */
	public static int getExportCount() {
		return Lazy.readers.size();
	}

	private static String cacheKey(String index, String crcKey) {
		return Utils.pathToString(new Path(index)) + "@" + crcKey;
	}

	public void putReaders(String index, SolrParams params, YdbLeafReader[] readers) {
		Lazy.readers.put(cacheKey(index, params.get("mdrill.crc.key.set")), readers);
	}

	public static YdbLeafReader[] getReaders(String index, SolrParams params) {
		return Lazy.readers.get(cacheKey(index, params.get("mdrill.crc.key.get")));
	}

	/** The place of reader among the readers stage 1 registered for index. */
	static int segmentOf(String index, SolrParams params, YdbLeafReader reader) {
		YdbLeafReader[] all = Lazy.readers.get(cacheKey(index, params.get("mdrill.crc.key.set")));
		if (all != null) {
			for (int i = 0; i < all.length; i++) {
				if (all[i] == reader) {
					return i;
				}
			}
		}
		return reader.contex.ord;
	}

	public HashMap<String, Object> mergeResults(List<HashMap<String, Object>> results, SolrParams params, IndexSchema schema) {
		return new TopNQuery().mergeResults(results, params, schema);
	}

	public HashMap<String, Object> mergeStage1(List<HashMap<String, Object>> results, SolrParams params, IndexSchema schema) {
		return mergeResults(results, params, schema);
	}

	/** The documents of a stage-1 answer as a JSON list of [index, segment, docid]. */
	public String buildCrcList(HashMap<String, Object> stage1) {
		JSONArray list = new JSONArray();
		Object[] items = (Object[]) stage1.get("list");
		if (items != null) {
			for (Object o : items) {
				Object[] item = (Object[]) o;
				JSONArray one = new JSONArray();
				one.put(item[0]);
				one.put(item[1]);
				one.put(item[2]);
				list.put(one);
			}
		}
		return list.toString();
	}

	/** Stage 2 on one worker: the output columns of those listed documents whose index it holds. */
	public static HashMap<FieldKey, Object[]> readRows(SolrParams params, IndexSchema schema) {
		HashMap<FieldKey, Object[]> rows = new HashMap<FieldKey, Object[]>();
		String crclist = params.get("mdrill.crc.key.get.crclist");
		if (crclist == null) {
			return rows;
		}
		String[] fields = params.getParams("facet.field");
		HashMap<String, FieldValueReader> valueReaders = new HashMap<String, FieldValueReader>();
		JSONArray list = new JSONArray(crclist);
		for (int i = 0; i < list.length(); i++) {
			JSONArray one = list.getJSONArray(i);
			FieldKey key = new FieldKey(one.getString(0), one.getInt(1), one.getInt(2));
			YdbLeafReader[] readers = getReaders(key.index, params);
			if (readers == null || key.segment >= readers.length) {
				continue;
			}
			String rk = key.index + "@" + key.segment;
			FieldValueReader fr = valueReaders.get(rk);
			if (fr == null) {
				YdbLeafReader leaf = readers[key.segment];
				fr = new FieldValueReader(fields, leaf.contex.reader(), leaf, schema, params);
				valueReaders.put(rk, fr);
			}
			rows.put(key, fr.getObjects(key.docid));
		}
		return rows;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<FieldKey, Object[]> mergeStage2(List stage2, SolrParams params, IndexSchema schema) {
		HashMap<FieldKey, Object[]> all = new HashMap<FieldKey, Object[]>();
		for (Object m : stage2) {
			if (m != null) {
				all.putAll((Map<FieldKey, Object[]>) m);
			}
		}
		return all;
	}

	/** The answer in stage-1 order; a document stage 2 did not return gets no row values. */
	public CrossSelectResult buildResult(HashMap<String, Object> stage1, Map<FieldKey, Object[]> rows) {
		CrossSelectResult ret = new CrossSelectResult(this);
		ret.recordCount = stage1.get("count") == null ? new TopNRecordCount() : new TopNRecordCount((Object[]) stage1.get("count"));
		ret.termValues = new ArrayList<TopNTermValue>();
		Object[] items = (Object[]) stage1.get("list");
		if (items != null) {
			for (Object o : items) {
				Object[] item = (Object[]) o;
				FieldKey key = new FieldKey(String.valueOf(item[0]), ((Number) item[1]).intValue(), ((Number) item[2]).intValue());
				Object[] values = rows.get(key);
				String[] row = null;
				if (values != null) {
					row = new String[values.length];
					for (int i = 0; i < values.length; i++) {
						row[i] = values[i] == null ? DocValues2.MISSING_VALUE_STR : String.valueOf(values[i]);
					}
				}
				ret.termValues.add(new TopNTermValue(key, row));
			}
		}
		ret.count = ret.termValues.size();
		return ret;
	}
}
