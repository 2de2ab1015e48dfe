package cn.net.zalsaza.ydb.tokenizer;

import cn.net.valmedor.AnalyzerFactory;
import cn.net.valmedor.CharNGramTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Analyzer over CharNGramTokenizer with one gram length. In index mode the text is framed with '^'
 * markers; in search mode (skipmarkers) only grams inside the text are emitted, or one gram padded
 * with '^' when the text is shorter than the gram length (YlikeCustom turns those into prefix
 * queries).
 */
public class YlikeAnalyzer extends Analyzer implements AnalyzerFactory {
	private final int gramsize;
	private final boolean skipmarkers;

	public YlikeAnalyzer(int gramsize, boolean skipmarkers) {
		this.gramsize = gramsize;
		this.skipmarkers = skipmarkers;
	}

	@Override
	protected TokenStreamComponents createComponents(String field) {
		return new TokenStreamComponents(new CharNGramTokenizer(gramsize, skipmarkers));
	}

	/**
	 * The gram length is what the index holds, so it cannot shrink to the pieces: the result is
	 * this length in search mode; shorter pieces come out padded.
	 */
	@Override
	public Analyzer ajust(String[] strs) {
		return new YlikeAnalyzer(gramsize, true);
	}

	@Override
	public Tokenizer highlight() {
		return new CharNGramTokenizer(gramsize, skipmarkers);
	}

	@Override
	public String toString() {
		return "YlikeAnalyzer [gramsize=" + gramsize + ", skipmarkers=" + skipmarkers + "]";
	}
}
