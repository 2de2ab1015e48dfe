package cn.net.zalsaza.ydb.core.util;

/**
 * Filter operators carried in the "operate" entries of the parsed where clause.
 */
public final class QueryOp {
	public static final String EQ = "1";
	public static final String NEQ = "2";
	public static final String GT = "3";
	public static final String LT = "4";
	public static final String GT_EQ = "5";
	public static final String LT_EQ = "6";
	public static final String IN = "7";
	public static final String NOT_IN = "8";
	public static final String LIKE = "9";
	public static final String NOTLIKE = "10";
	/** The value is a raw query (fq, ydb_raw_query_s, proximity, contains). */
	public static final String CUSTOM_1000 = "1000";
}
