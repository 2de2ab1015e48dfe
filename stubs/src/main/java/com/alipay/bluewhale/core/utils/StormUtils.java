package com.alipay.bluewhale.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the maker's Storm fork's com.alipay.bluewhale.core.utils.StormUtils (its cluster
 * code, served by no registry): only the members this project calls.
 */
public class StormUtils {

	/**
	 * The full stack trace, causes included.
	 */
	public static String stringify_error(Throwable error) {
		StringWriter result = new StringWriter();
		PrintWriter printer = new PrintWriter(result);
		error.printStackTrace(printer);
		printer.flush();
		return result.toString();
	}

	/**
	 * One line: the error and, for it and each cause, where it was thrown
	 * ("java.io.IOException: x@Foo.bar(Foo.java:12)<-...").
	 */
	public static String getLineInfo(Throwable error) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (sb.length() > 0) {
				sb.append("<-");
			}
			sb.append(t.toString());
			StackTraceElement[] st = t.getStackTrace();
			if (st != null && st.length > 0) {
				sb.append("@").append(st[0].toString());
			}
		}
		return sb.toString();
	}

	/**
	 * An insertion-ordered map that drops its eldest entry past size entries.
	 */
	public static <K, V> Map<K, V> LRUMap(final int size) {
		return new LinkedHashMap<K, V>(size + 1) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > size;
			}
		};
	}

	/**
	 * A random positive long.
	 */
	public static long uuidLong() {
		return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
	}
}
