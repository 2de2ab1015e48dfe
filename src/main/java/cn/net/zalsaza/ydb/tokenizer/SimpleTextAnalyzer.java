/*
 * Wraps a WordNGramTokenizer as a Lucene analyzer, which takes a maxwordlen setting besides
 * ismaketag, the length bounds and the search flag. createComponents stores the tokenizer in toker
 * for getToker. ajust shrinks only maxlength, to the smallest positive countTokens result over
 * sample strings, and returns a search-mode analyzer. highlight returns a separate tokenizer with
 * setEnded called.
 */
package cn.net.zalsaza.ydb.tokenizer;

import cn.net.valmedor.AnalyzerFactory;
import cn.net.valmedor.WordNGramTokenizer;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleTextAnalyzer extends Analyzer implements AnalyzerFactory {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.SimpleTextAnalyzer");
	private int maxlength = 4;

	private int maxwordlen = 4;
	boolean ismaketag = false;

	/**
	 * The parameter order is ismaketag, maxwordlen, maxlength, minlength, issearch. minlength and
	 * issearch are declared further down but are still initialized before this body runs.
	 */
	public SimpleTextAnalyzer(boolean ismaketag, int maxwordlen, int maxlength, int minlength, boolean issearch) {
		this.maxlength = maxlength;
		this.minlength = minlength;
		this.issearch = issearch;
		this.maxwordlen = maxwordlen;
		this.ismaketag = ismaketag;
	}

	@Override
	public String toString() {
		return "SimpleTextAnalyzer [smaketag=" + ismaketag + ",maxlength=" + maxlength + ", maxwordlen=" + maxwordlen + ", minlength=" + minlength + ", issearch=" + issearch + "]";
	}

	private int minlength = 2;
	private boolean issearch = false;
	WordNGramTokenizer toker;

	public static void main(String[] args) throws IOException {
		SimpleTextAnalyzer sa = new SimpleTextAnalyzer(true, 255, 3, 1, false);
		String key = "02727258623435522K  4403072647201508150041 0 李某某 lisimin 示例省示例市示例区示例路";
		printAnalysisResult(sa, key, "索引");
	}

	private static void printAnalysisResult(SimpleTextAnalyzer analyzer, String keyWord, String analyzerName) throws IOException {
		System.out.println("当前使用的分词器：" + analyzerName + "," + "keyWord:" + keyWord);
		TokenStream tokenStream = null;
		tokenStream = analyzer.tokenStream("content", new StringReader(keyWord));
		// getToker is read only after tokenStream, because toker is set by createComponents during
		// that call and is null on a fresh analyzer before it.
		analyzer.getToker().setEnded();
		tokenStream.addAttribute(CharTermAttribute.class);
		tokenStream.addAttribute(OffsetAttribute.class);

		tokenStream.reset();
		while (tokenStream.incrementToken()) {
			CharTermAttribute termAtt = tokenStream.getAttribute(CharTermAttribute.class);
			OffsetAttribute offsetAtt = tokenStream.getAttribute(OffsetAttribute.class);
			System.out.println(new String(termAtt.buffer(), 0, termAtt.length()));
		}
		tokenStream.close();

	}

	public WordNGramTokenizer getToker() {
		return toker;
	}

	@Override
	protected TokenStreamComponents createComponents(String field) {
		toker = new WordNGramTokenizer(ismaketag, maxwordlen, maxlength, minlength, issearch);
		return new TokenStreamComponents(toker);
	}

	@Override
	public Analyzer ajust(String[] strs) {
		// For maxlength 3 and samples counting 5 and 2, maxlen becomes min(3,5)=3 and then
		// min(3,2)=2. A count of 0 or a failed read leaves it unchanged.
		int maxlen = maxlength;
		for (String key : strs) {
			// A new analyzer per sample makes createComponents run, so getToker below is this
			// key's tokenizer and not one reused from an earlier sample.
			SimpleTextAnalyzer sa = new SimpleTextAnalyzer(ismaketag, maxwordlen, maxlength, minlength, true);
			TokenStream tokenStream = sa.tokenStream("content", new StringReader(key));

			tokenStream.addAttribute(CharTermAttribute.class);
			try {
				tokenStream.reset();
				while (tokenStream.incrementToken()) {
					CharTermAttribute token = tokenStream.getAttribute(CharTermAttribute.class);
				}
				int n = sa.getToker().countTokens();
				if (n > 0) {
					maxlen = Math.min(maxlen, n);
				}
			} catch (IOException ex) {
				LOG.error("tokenStream.reset", ex);
			} finally {
				try {
					tokenStream.close();
				} catch (Throwable ex) {
					LOG.error("tokenStream.close", ex);
				}
			}
		}
		// maxwordlen, ismaketag and minlength carry over, and search mode is forced on.
		SimpleTextAnalyzer sa = new SimpleTextAnalyzer(ismaketag, maxwordlen, maxlen, minlength, true);
		LOG.info("ajust" + sa.toString());
		return sa;

	}

	@Override
	public Tokenizer highlight() {
		WordNGramTokenizer a = new WordNGramTokenizer(ismaketag, maxwordlen, maxlength, minlength, issearch);
		a.setEnded();
		return a;

	}
}
