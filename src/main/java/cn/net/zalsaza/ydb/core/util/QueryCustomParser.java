package cn.net.zalsaza.ydb.core.util;

import org.apache.solr.schema.IndexSchema;

/**
 * LIKE on a text field arrives as "col = 'YSpanNearQuery@<pattern>'" (or the Not marker). Such a
 * filter becomes a quoted field query that keeps the marker; QueryList.getQuery turns it into an
 * ordered span query over the analyzed pieces of the pattern.
 */
public class QueryCustomParser {
	public static final String YSpanNearQuery = "YSpanNearQuery@";
	public static final String YSpanNearQueryNot = "YSpanNearQueryNot@";

	/**
	 * The query text for a marked value, or null when the value is not marked (the caller then
	 * builds the ordinary clause).
	 */
	public static String CustFromQuery(String opt, String key, String value, IndexSchema schema) {
		if (value == null || !QueryOp.EQ.equalsIgnoreCase(opt)) {
			return null;
		}
		if (value.startsWith(YSpanNearQueryNot)) {
			return "-" + key + ":\"" + YSpanNearQuery + quote(value.substring(YSpanNearQueryNot.length())) + "\"";
		}
		if (value.startsWith(YSpanNearQuery)) {
			return key + ":\"" + YSpanNearQuery + quote(value.substring(YSpanNearQuery.length())) + "\"";
		}
		return null;
	}

	private static String quote(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
