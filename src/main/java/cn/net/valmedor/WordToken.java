package cn.net.valmedor;

/**
 * One word read by WordNGramTokenizer: its normalized chars (the first length of them) and its
 * offsets.
 */
public class WordToken {
	public final char[] chars;
	public final int length;
	public final int startOffset;
	public final int endOffset;

	public WordToken(char[] chars, int length, int startOffset, int endOffset) {
		this.chars = chars;
		this.length = length;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	@Override
	public String toString() {
		return new String(chars, 0, length) + "@" + startOffset + "-" + endOffset;
	}
}
