package cn.net.zalsaza.ydb.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes group values so they can be joined with a separator such as "@" and split back:
 * encode escapes every character a separator could be (URL encoding, UTF-8).
 */
public class EncodeUtils {
	private static final String UTF8 = "UTF-8";

	public static String encode(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String[] decode(String[] values) {
		String[] rtn = new String[values.length];
		try {
			for (int i = 0; i < values.length; i++) {
				rtn[i] = URLDecoder.decode(values[i], UTF8);
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return rtn;
	}
}
