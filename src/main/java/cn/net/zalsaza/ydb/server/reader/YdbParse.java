package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The rows parsed from one source line or message. A line that does not parse gives an invalid
 * YdbParse (isvalidate false), which YdbImport skips.
 *
 * JSON form: one row as an object, or many rows as an array of objects. In a row the keys
 * "tablename" and "ydbpartion" name the table and partition (they are not fields); without them
 * the defaults of the source apply, and the partition falls back to ydb_default_partion.
 * Delimited form: the line split on a literal separator, the values named by a column list in
 * order, plus constant extra fields.
 */
public class YdbParse {
	public static final String DEFAULT_PARTION = "ydb_default_partion";

	private final YdbParseItem[] data;
	private final boolean validate;
	private boolean writeAheadLog = false;

	public YdbParse(YdbParseItem[] data, boolean validate) {
		this.data = data;
		this.validate = validate;
	}

	public boolean isvalidate() {
		return validate;
	}

	public YdbParseItem[] getData() {
		return data;
	}

	public boolean isWriteAheadLog() {
		return writeAheadLog;
	}

	public void setWriteAheadLog(boolean writeAheadLog) {
		this.writeAheadLog = writeAheadLog;
	}

	private static YdbParse invalid() {
		return new YdbParse(new YdbParseItem[0], false);
	}

	private static boolean unset(String s) {
		return s == null || s.isEmpty() || s.equals("-");
	}

	private static YdbParseItem item(HashMap<String, String> doc, String table, String partion, long size) {
		String t = doc.remove("tablename");
		String p = doc.remove("ydbpartion");
		if (unset(table)) {
			table = t;
		}
		if (unset(partion)) {
			partion = unset(p) ? DEFAULT_PARTION : p;
		}
		if (unset(table)) {
			return null;
		}
		return new YdbParseItem(table, partion, doc, size);
	}

	private static void putAll(JSONObject row, HashMap<String, String> doc) {
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			Object v = row.opt(k);
			if (v != null && v != JSONObject.NULL) {
				doc.put(k, String.valueOf(v));
			}
		}
	}

	/**
	 * A JSON line or message; table and partion are the defaults of the source ("-" or null for
	 * none). Invalid when it is not JSON or a row has no table.
	 */
	public static YdbParse parseJson(String line, String table, String partion, JSONObject extra) {
		try {
			String s = line.trim();
			ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
			if (s.startsWith("[")) {
				JSONArray arr = new JSONArray(s);
				for (int i = 0; i < arr.length(); i++) {
					rows.add(arr.getJSONObject(i));
				}
			} else {
				rows.add(new JSONObject(s));
			}
			YdbParseItem[] items = new YdbParseItem[rows.size()];
			long size = line.length() / Math.max(rows.size(), 1);
			for (int i = 0; i < items.length; i++) {
				HashMap<String, String> doc = new HashMap<String, String>();
				if (extra != null) {
					putAll(extra, doc);
				}
				putAll(rows.get(i), doc);
				items[i] = item(doc, table, partion, size);
				if (items[i] == null) {
					return invalid();
				}
			}
			return new YdbParse(items, true);
		} catch (RuntimeException e) {
			return invalid();
		}
	}

	/**
	 * A delimited line: the i-th value goes to the i-th column; missing values are left out and
	 * values beyond the column list are dropped.
	 */
	public static YdbParse parseSplit(String line, String split, String[] cols, JSONObject extra, String table, String partion) {
		HashMap<String, String> doc = new HashMap<String, String>();
		if (extra != null) {
			putAll(extra, doc);
		}
		int from = 0;
		for (int i = 0; i < cols.length && from <= line.length(); i++) {
			int to = line.indexOf(split, from);
			if (to < 0) {
				to = line.length();
			}
			doc.put(cols[i], line.substring(from, to));
			from = to + split.length();
		}
		YdbParseItem it = item(doc, table, partion, line.length());
		if (it == null) {
			return invalid();
		}
		return new YdbParse(new YdbParseItem[] { it }, true);
	}
}
