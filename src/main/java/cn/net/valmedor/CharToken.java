package cn.net.valmedor;

/**
 * One code point read by CharNGramTokenizer or NGramTokenizer: the code point, its length in chars
 * and its offsets. codePoint is not final: CharNGramTokenizer rewrites an input '^' to 1.
 */
public class CharToken {
	public int codePoint;
	public final int length;
	public final int startOffset;
	public final int endOffset;

	public CharToken(int codePoint, int length, int startOffset, int endOffset) {
		this.codePoint = codePoint;
		this.length = length;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	@Override
	public String toString() {
		return new String(Character.toChars(codePoint)) + "@" + startOffset + "-" + endOffset;
	}
}
