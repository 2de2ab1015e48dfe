package cn.net.zalsaza.ydb.handle.fun;

import java.util.List;

/**
 * Looks up the list element named by a key; the last list element holds
 * the comma-separated names of the elements before it.
 */
public class YR {

	public static String ParserTwo(List<?> listValue, String key) {
		// At least three elements are needed: two values and the trailing names element.
		if (listValue.size() <= 2 || key == null) {
			return null;
		}

		String end = String.valueOf(listValue.get(listValue.size() - 1));
		int index = 0;
		if (end.startsWith(key + ",")) {
			return String.valueOf(listValue.get(0));
		}

		if (end.endsWith("," + key)) {
			return String.valueOf(listValue.get(listValue.size() - 2));
		}

		if ((index = end.indexOf("," + key + ",")) > 0) {
			int p = 0;
			int p_ = 0;
			// This loop counts the commas before the match. With names "a,b,c" and key "b", p_
			// ends at 0 and element 1 is returned.
			while ((p = end.indexOf(",", p)) < index) {
				p_++;
				p++;
			}
			return String.valueOf(listValue.get(p_ + 1));
		}
		return null;
	}
}
