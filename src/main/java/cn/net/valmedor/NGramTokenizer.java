package cn.net.valmedor;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.util.CharacterUtils;
import org.apache.lucene.util.AttributeFactory;

/**
 * The character-level twin of WordNGramTokenizer: reads the whole input first, every code point
 * (lowercased) being one token, then emits n-grams of consecutive characters. Index mode emits
 * every gram from minGram up to maxGram characters, all minGram-grams first; search mode
 * (useMaxGram) emits only the grams of the largest size the input allows. For "abcd" with min 2,
 * max 3: index gives ab bc cd abc bcd, search gives abc bcd. With prefixMode each term starts with
 * its size and '@', e.g. "3@abc", so grams of different sizes never meet.
 */
public class NGramTokenizer extends Tokenizer {
	boolean prefixMode = false;
	boolean ended = false;

	private int maxGram = 4;
	private int minGram = 2;
	boolean useMaxGram = false;

	public ArrayList<CharToken> tokens = new ArrayList<CharToken>();

	public NGramTokenizer(boolean prefixMode0, int maxGram0, int minGram0, boolean useMaxGram0) {
		super();
		this.prefixMode = prefixMode0;
		this.maxGram = maxGram0;
		this.minGram = minGram0;
		this.useMaxGram = useMaxGram0;
		resetState();
	}

	public NGramTokenizer(boolean prefixMode0, AttributeFactory factory0, int maxGram0, int minGram0, boolean useMaxGram0) {
		super(factory0);
		this.prefixMode = prefixMode0;
		this.maxGram = maxGram0;
		this.minGram = minGram0;
		this.useMaxGram = useMaxGram0;
		resetState();
	}

	/**
	 * From now on offsets are the plain character offsets (for highlighting), not shifted per gram
	 * size.
	 */
	public void markEnded() {
		ended = true;
	}

	public int getMaxGram() {
		return maxGram;
	}

	public int getMinGram() {
		return minGram;
	}

	/**
	 * Largest gram size that can be emitted for the characters read; 0 for empty input.
	 */
	public int getTokenCount() {
		return Math.min(maxGram, tokens.size());
	}

	int gramSize = 0;
	int gramStart = 0;
	int limit = 0;
	boolean collected = false;

	private void resetState() {
		collected = false;
		tokens.clear();
	}

	private int bufferOffset = 0;
	private int bufferPos = 0;
	private int bufferLen = 0;
	private int finalOffset = 0;

	private static final int BUFFER_SIZE = 4096;

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

	private final CharacterUtils charUtils = CharacterUtils.getInstance();
	private final CharacterUtils.CharacterBuffer charBuffer = CharacterUtils.newCharacterBuffer(BUFFER_SIZE);

	protected int normalizeChar(int c) {
		return Character.toLowerCase(c);
	}

	public boolean emitGram(int start, int len) {
		int size = prefixMode ? 2 : 0;
		int end = start + len;
		for (int i = start; i < end; i++) {
			size += tokens.get(i).length;
		}
		char[] cs = termAtt.resizeBuffer(size);
		int cpos = 0;
		if (prefixMode) {
			cs[0] = (char) ('0' + len);
			cs[1] = '@';
			cpos = 2;
		}
		int startOffset = Integer.MAX_VALUE;
		int endOffset = Integer.MIN_VALUE;
		for (int i = start; i < end; i++) {
			CharToken t = tokens.get(i);
			startOffset = Math.min(t.startOffset, startOffset);
			endOffset = Math.max(t.endOffset, endOffset);
			cpos += Character.toChars(t.codePoint, cs, cpos);
		}
		termAtt.setLength(size);
		// As in WordNGramTokenizer: unless ended, each gram size gets its own offset range past the
		// text (shifted by limit for each size above minGram).
		int offs = ended ? 0 : limit * (len - minGram);
		offsetAtt.setOffset(correctOffset(startOffset + offs), finalOffset = correctOffset(endOffset + offs));
		return true;
	}

	@Override
	public final boolean incrementToken() throws IOException {
		clearAttributes();
		if (!collected) {
			while (readChar()) {
			}
			collected = true;
			// Fewer characters than minGram gives no output at all.
			if (tokens.size() < minGram || tokens.isEmpty()) {
				gramSize = Integer.MAX_VALUE;
				return false;
			}
			gramSize = minGram;
			gramStart = 0;
			if (useMaxGram) {
				gramSize = Math.min(maxGram, tokens.size());
			}
			limit = tokens.get(tokens.size() - 1).endOffset + 1;
		}
		if (gramSize == Integer.MAX_VALUE) {
			return false;
		}
		// When the window runs past the end, grow the size and restart at 0.
		if (gramStart + gramSize > tokens.size()) {
			gramSize++;
			gramStart = 0;
			if (gramSize > Math.min(maxGram, tokens.size())) {
				gramSize = Integer.MAX_VALUE;
				return false;
			}
		}
		emitGram(gramStart, gramSize);
		++gramStart;
		return true;
	}

	/**
	 * Adds the next code point to tokens; false once the input is exhausted.
	 */
	public boolean readChar() throws IOException {
		if (bufferPos >= bufferLen) {
			bufferOffset += bufferLen;
			charUtils.fill(charBuffer, input);
			if (charBuffer.getLength() == 0) {
				bufferLen = 0;
				finalOffset = correctOffset(bufferOffset);
				return false;
			}
			bufferLen = charBuffer.getLength();
			bufferPos = 0;
		}
		final int codePoint = charUtils.codePointAt(charBuffer.getBuffer(), bufferPos, charBuffer.getLength());
		int last = Character.charCount(codePoint);
		bufferPos += last;
		int start = bufferOffset + bufferPos - last;
		int normalized = normalizeChar(codePoint);
		tokens.add(new CharToken(normalized, Character.charCount(normalized), start, start + last));
		return true;
	}

	@Override
	public final void end() throws IOException {
		super.end();
		offsetAtt.setOffset(finalOffset, finalOffset);
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		resetState();
		bufferPos = 0;
		bufferOffset = 0;
		finalOffset = 0;
		bufferLen = 0;
		charBuffer.reset();
	}
}
