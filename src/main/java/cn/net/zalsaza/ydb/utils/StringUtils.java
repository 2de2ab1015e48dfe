/*
 * String helpers for parsing configuration lines, splitting text, trimming log output and building
 * search terms. Key/value cutting works on the first or last occurrence of a separator string,
 * falling back to a default value. The split workers follow the token rules of the common Apache
 * Commons Lang splitters. analysisSplit turns text into one term per character, proximity joins
 * runs of those terms into n-grams, and the two proximity_ entry points apply that to text being
 * stored and to text being searched.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.valmedor.ConfigInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {
    private static final String EMPTY = "";
    /**
     * Splits on one char. With preserveAllTokens set, adjacent or trailing separators give empty
     * tokens: "a,,b" yields ["a","","b"] and "a," yields ["a",""]. Without it, "a,,b" yields
     * ["a","b"].
     */
    private static String[] splitWorker(String str, char separatorChar, boolean preserveAllTokens)
    {
        int len = str.length();
        List list = new ArrayList();
        int i = 0, start = 0;
        boolean match = false;
        boolean lastMatch = false;
        while (i < len) {
            if (str.charAt(i) == separatorChar) {
                if (match || preserveAllTokens) {
                    list.add(str.substring(start, i));
                    match = false;
                    lastMatch = true;
                }
                start = ++i;
                continue;
            }
            lastMatch = false;
            match = true;
            i++;
        }
        // match means the last segment has characters. lastMatch means the string ended on a
        // separator that produced a token, so a trailing empty token is added only in preserve
        // mode.
        if (match || (preserveAllTokens && lastMatch)) {
            list.add(str.substring(start, i));
        }
        return (String[]) list.toArray(new String[list.size()]);
    }
    /**
     * String.matches needs the whole content to match each pattern. An empty pattern list gives
     * true.
     */
    public static boolean matchall(String content, String... regx) {
        for (String k : regx) {
            if (!content.matches(k)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns on the first full match; an empty pattern list gives false.
     */
    public static boolean matchone(String content, String... regx) {
        for (String k : regx) {
            if (content.matches(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the key half is passed through ConfigInitializer.mayDecode; the value half is returned
     * as cut.
     */
    public static String[] cutByMayDecodeFirstIndexof(String line, String sp, String defaultV) {
        String[] oo = cutByFirstIndexof(line, sp, defaultV);
        oo[0] = ConfigInitializer.mayDecode(oo[0]);
        return oo;
    }

    public static String[] cutByFirstIndexof(String line, String sp, String defaultV) {
        int indexof = line.indexOf(sp);
        if (indexof < 0) {
            return new String[] { line, defaultV };
        }
        String key = line.substring(0, indexof);
        String val = defaultV;
        if (indexof + sp.length() < line.length()) {
            val = line.substring(indexof + sp.length());
        }
        return new String[] { key, val };
    }

    public static String[] cutByLastIndexof(String line, String sp, String defaultV) {
        int indexof = line.lastIndexOf(sp);
        if (indexof < 0) {
            indexof = line.length();
        }

        String key = line.substring(0, indexof);
        String val = defaultV;
        if (indexof + sp.length() < line.length()) {
            val = line.substring(indexof + sp.length());
        }
        return new String[] { key, val };
    }

    /**
     * Prints the cutByFirstIndexof cases traced above.
     */
    public static void main(String ar[])
    {
        System.out.println(Arrays.toString(cutByFirstIndexof("111@@3@@133","@@", "de")));
        System.out.println(Arrays.toString(cutByFirstIndexof("111@@3@@133","@@@", "de")));
        System.out.println(Arrays.toString(cutByFirstIndexof("@@3@@133","@@", "de")));
    }

    /**
     * Single char split that keeps empty tokens.
     */
    public static final String[] splitWorker(String str, char separatorChar ) {
        return splitWorker(str, separatorChar, true );
    }

    /**
     * Despite sharing the name, this splits on the whole separator string, not on each of its
     * characters. Empty tokens are kept and there is no limit, so "a::::b" with "::" gives
     * ["a","","b"].
     */
    public static final String[] splitWorker(final String str, final String separatorChars) {
        return splitByWholeSeparatorWorker(str, separatorChars, -1, true);
    }
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Each char of separatorChars is a separator, and null means whitespace. When the token count
     * reaches max, the rest of the string becomes the last token: "a b c" with null and max 2
     * gives ["a","b c"]. sizePlus1 starts at 1, so max of 0 or less never limits.
     */
    private static String[] splitWorker(String str, String separatorChars, int max, boolean preserveAllTokens) {
        if (str == null) {
            return null;
        }
        final int len = str.length();
        if (len == 0) {
            return EMPTY_STRING_ARRAY;
        }
        final List list = new ArrayList();
        int sizePlus1 = 1;
        int i = 0; int start = 0;
        boolean match = false;
        boolean lastMatch = false;
        if (separatorChars == null) {
            // Null separator means use whitespace
            while (i < len) {
                if (Character.isWhitespace(str.charAt(i))) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        // Setting i to len makes the substring take the remainder and ends the
                        // loop. Clearing lastMatch stops the tail from being added twice.
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        } else if (separatorChars.length() == 1) {
            // Optimise 1 character case
            final char sep = separatorChars.charAt(0);
            while (i < len) {
                if (str.charAt(i) == sep) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        } else {
            // standard case
            while (i < len) {
                if (separatorChars.indexOf(str.charAt(i)) >= 0) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        }
        if (match || (preserveAllTokens && lastMatch)) {
            list.add(str.substring(start, i));
        }
        return (String[]) list.toArray(new String[list.size()]);
    }
    /**
     * Finds each whole separator with indexOf. Text between separators becomes a token; a
     * separator right at beg is an empty token, kept only in preserve mode. Reaching max puts the
     * remainder into one token. A null or empty separator falls back to whitespace splitting.
     */
    private static String[] splitByWholeSeparatorWorker(String str, String separator, int max, boolean preserveAllTokens) {
        if (str == null) {
            return null;
        }
        final int len = str.length();
        if (len == 0) {
            return EMPTY_STRING_ARRAY;
        }
        if (separator == null || EMPTY.equals(separator)) {
            return splitWorker(str, (String) null, max, preserveAllTokens);
        }
        final int separatorLength = separator.length();
        final ArrayList substrings = new ArrayList();
        int numberOfSubstrings = 0;
        int beg = 0;
        int end = 0;
        while (end < len) {
            end = str.indexOf(separator, beg);
            if (end > -1) {
                if (end > beg) {
                    numberOfSubstrings += 1;
                    if (numberOfSubstrings == max) {
                        end = len;
                        substrings.add(str.substring(beg));
                    } else {
                        substrings.add(str.substring(beg, end));
                        beg = end + separatorLength;
                    }
                } else {
                    // empty token: a separator directly at the current position
                    if (preserveAllTokens) {
                        numberOfSubstrings += 1;
                        if (numberOfSubstrings == max) {
                            end = len;
                            substrings.add(str.substring(beg));
                        } else {
                            substrings.add(EMPTY);
                        }
                    }
                    beg = end + separatorLength;
                }
            } else {
                // string ends without a separator
                substrings.add(str.substring(beg));
                end = len;
            }
        }

        return (String[]) substrings.toArray(new String[substrings.size()]);
    }

    /**
     * String.valueOf turns null into "null" before capping at 5120 chars. The two methods below
     * differ only in the cap.
     */
    public static String cutForLog(String value) {
        String key = String.valueOf(value);
        return key.substring(0, Math.min(key.length(), 5 * 1024));
    }

    public static String cutForLog2048(String value) {
        String key = String.valueOf(value);
        return key.substring(0, Math.min(key.length(), 2048));
    }

    public static String cutForLog1024(String value) {
        String key = String.valueOf(value);
        return key.substring(0, Math.min(key.length(), 1024));
    }

    /**
     * The link goes only between elements; an empty list gives "".
     */
    public static String join(List<String> list, String link) {
        StringBuffer buffer = new StringBuffer();
        String p = "";
        for (String i : list) {
            buffer.append(p).append(i);
            p = link;
        }
        return buffer.toString();
    }

    public static String join(String[] list, String link) {
        StringBuffer buffer = new StringBuffer();
        String p = "";
        for (String i : list) {
            buffer.append(p).append(i);
            p = link;
        }
        return buffer.toString();
    }

    /**
     * Indexed by digit value, so '7' maps to TRANS[7].
     */
    static String TRANS[] = { "ling", "yi", "er", "san", "si", "wu", "liu", "qi", "ba", "jiu" };

    /**
     * Lowercases, then gives one term per char. Chars from '0' to '9' become their TRANS entry,
     * other chars below 0xFF stay as is, and the rest go through Trans2PinYin, keeping the char
     * when that returns null or empty. "A1" gives ["a", TRANS[1]].
     */
    public static String[] analysisSplit(String val) {
        val = val.toLowerCase();
        String[] vvv = new String[val.length()];
        for (int i = 0; i < val.length(); i++) {
            int c = (int) val.charAt(i);
            if (c >= 48 && c - 48 < TRANS.length) {
                vvv[i] = TRANS[c - 48];
            } else if (c < 0X00ff) {
                vvv[i] = String.valueOf(val.charAt(i));
            } else {
                vvv[i] = Trans2PinYin.trans2PinYin(String.valueOf(val.charAt(i)));
                if (vvv[i] == null || vvv[i].isEmpty()) {
                    vvv[i] = String.valueOf(val.charAt(i));
                }
            }
        }
        return vvv;
    }

    /**
     * Emits every run of offset consecutive terms, concatenated and followed by a space:
     * ["a","b","c"] with offset 2 gives "ab bc ". An offset above the array length gives "".
     */
    public static String proximity(String[] proximitys, int offset) {
        StringBuilder buffer = new StringBuilder();
        for (int x = 0; x <= proximitys.length - offset; x++) {
            for (int i = 0; i < offset; i++) {
                buffer.append(proximitys[x + i]);
            }
            buffer.append(" ");
        }
        return buffer.toString();
    }

    static int DIVCOUNT = 4;
    static int DIVCOUNT_MIN = 2;

    public static String proximity_forbuild(String text) {
        String[] proximitys = StringUtils.analysisSplit(text);
        StringBuilder buffer = new StringBuilder();
        // Gram sizes run from DIVCOUNT down to DIVCOUNT_MIN, or down to 1 for single-term text.
        // For "abc", size 4 adds nothing but a space, then "abc" and "ab bc" follow.
        for (int i = DIVCOUNT; i >= Math.min(DIVCOUNT_MIN, proximitys.length); i--) {
            buffer.append(StringUtils.proximity(proximitys, i)).append(" ");
        }
        return buffer.toString();
    }

    /**
     * Pieces between '*' are n-grammed with one shared size: the smaller of DIVCOUNT and the
     * shortest piece's term count. "abcd*xy" uses size 2 for both pieces, giving "ab bc cd " and
     * "xy ".
     */
    public static String proximity_forSearch(String text) {
        String[] tarray = StringUtils.splitWorker(text, '*');
        StringBuffer buf = new StringBuffer();
        int c = DIVCOUNT;
        for (String t : tarray) {
            String[] poss = StringUtils.analysisSplit(t);
            c = Math.min(poss.length, c);
        }

        for (String t : tarray) {
            buf.append(StringUtils.proximity(StringUtils.analysisSplit(t), c)).append(" ");
        }
        return buf.toString();
    }

}
