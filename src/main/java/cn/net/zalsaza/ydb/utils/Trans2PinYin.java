package cn.net.zalsaza.ydb.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Chinese characters to pinyin (lower case, no tone marks, ü written as v), through pinyin4j. A
 * character with several readings takes its first one. Characters that are not Chinese are left
 * out, so a text without any gives "" (StringUtils.analysisSplit then keeps the character itself).
 */
public class Trans2PinYin {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static String trans2PinYin(String text) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			try {
				String[] readings = PinyinHelper.toHanyuPinyinStringArray(text.charAt(i), FORMAT);
				if (readings != null && readings.length > 0) {
					buffer.append(readings[0]);
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				throw new IllegalStateException(e);
			}
		}
		return buffer.toString();
	}
}
