package org.apache.solr.request.compare;

/**
 * The project's number helpers for sorting (not part of Solr): parsing the sort direction flags
 * and comparing group values as doubles.
 */
public class UniqTypeNum {
	/**
	 * "true" (any case) gives true, anything else false; null gives null.
	 */
	public static boolean[] ParseBoolean(String[] values) {
		if (values == null) {
			return null;
		}
		boolean[] rtn = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			rtn[i] = values[i] != null && Boolean.parseBoolean(values[i].trim());
		}
		return rtn;
	}

	public static int compare(int a, int b) {
		return Integer.compare(a, b);
	}

	/**
	 * Compares as doubles; a null sorts below every number.
	 */
	public static int compare(Number a, Number b) {
		return compareByDouble(a, b);
	}

	public static int compareByDouble(Number a, Number b) {
		double da = a == null ? Double.NEGATIVE_INFINITY : a.doubleValue();
		double db = b == null ? Double.NEGATIVE_INFINITY : b.doubleValue();
		return Double.compare(da, db);
	}
}
