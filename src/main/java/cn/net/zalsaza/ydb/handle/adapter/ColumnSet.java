package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.valmedor.SolrSchemaBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.schema.IndexSchema;

/**
 * The select list of an adapted statement: which columns are statistics (count/sum/max/min/avg of a
 * field) and how they are written in the native (mdrill) select and in the Spark select that reads
 * the native rows back from the ydb table's array column r.
 */
public class ColumnSet {

	public static enum StatType {
		count, sum, max, min, avg, nonstat
	}

	/**
	 * The argument of fn(...) when rawname is that call, e.g. getMatch("count", "count(*)") gives "*";
	 * null otherwise.
	 */
	public static String getMatch(String fn, String rawname) {
		if (rawname == null) {
			return null;
		}
		Matcher m = Pattern.compile("^\\s*" + fn + "\\s*\\(\\s*(.*?)\\s*\\)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(rawname);
		return m.matches() ? m.group(1) : null;
	}

	/** The column's raw text without blanks, lower case: "COUNT( * )" and "count(*)" give the same key. */
	public static String ParserRawKey(AdapterColumn c) {
		return String.valueOf(c.rawname).replaceAll("\\s+", "").toLowerCase();
	}

	/**
	 * Writes "raw as alias, ..." into the native select and fills the result's column names (the
	 * aliases, which are the keys of the native rows) and Hive types. Returns the number of columns
	 * that are not statistics, 0 when the select holds statistics only (one row).
	 */
	public static int setSelectColumnsMdrill(Adapter.MdrillInfo info, ArrayList<AdapterColumn> cols, HashMap<String, Integer> colindex, StringBuffer mdrillsql, IndexSchema schema) {
		int plain = 0;
		String split = "";
		for (int i = 0; i < cols.size(); i++) {
			AdapterColumn c = cols.get(i);
			mdrillsql.append(split).append(selectItem(c));
			split = ",";
			info.columnName.add(c.alias);
			info.columnType.add(hiveType(c, schema));
			if (c.tp == StatType.nonstat) {
				colindex.put(c.realField, i);
				plain++;
			}
		}
		return plain;
	}

	/**
	 * Writes the native select ("raw as alias, ...") and the Spark select over the ydb table, where
	 * column i of the native rows is r[i]: plain columns as they are, statistics aggregated again
	 * (each native row is already one group).
	 */
	public static void setSelectColumns(ArrayList<AdapterColumn> cols, HashMap<String, Integer> colindex, StringBuffer sqlbuffer, StringBuffer mdrillsql, IndexSchema schema) {
		String split = "";
		for (int i = 0; i < cols.size(); i++) {
			AdapterColumn c = cols.get(i);
			mdrillsql.append(split).append(selectItem(c));
			String r = "r[" + i + "]";
			switch (c.tp) {
			case count:
				sqlbuffer.append(split).append("sum(cast(" + r + " as bigint)) as " + c.alias);
				break;
			case sum:
			case max:
			case min:
			case avg:
				sqlbuffer.append(split).append(c.tp.name() + "(cast(" + r + " as double)) as " + c.alias);
				break;
			default:
				sqlbuffer.append(split).append("cast(" + r + " as " + hiveType(c, schema) + ") as " + c.alias);
				colindex.put(c.realField, i);
			}
			split = ",";
		}
	}

	private static String selectItem(AdapterColumn c) {
		return c.alias.equals(c.rawname) ? c.rawname : c.rawname + " as " + c.alias;
	}

	private static String hiveType(AdapterColumn c, IndexSchema schema) {
		if (c.tp == StatType.count) {
			return "bigint";
		}
		if (c.tp != StatType.nonstat) {
			return "double";
		}
		if (schema == null) {
			return "string";
		}
		return SolrSchemaBuilder.getColumnType(schema.getFieldTypeNoEx(c.realField), schema.getFieldOrNull(c.realField));
	}
}
