/*
 * Lucene TokenizerFactory that creates CharNGramTokenizers from one length setting and a search
 * flag, delegating ajust to a YlikeAnalyzer with the same two values.
 */
package cn.net.zalsaza.ydb.tokenizer;

import cn.net.valmedor.AnalyzerFactory;
import cn.net.valmedor.CharNGramTokenizer;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class YlikeFactory extends TokenizerFactory implements AnalyzerFactory {
	private int maxlength = 4;

	private boolean issearch = false;

	public YlikeFactory(Map<String, String> args) {
		super(args);

		// The map key is TokenLength with default 3, so without it the field's initial 4 is
		// replaced by 3.
		maxlength = getInt(args, "TokenLength", 3);

		issearch = getBoolean(args, "isforsearch", false);

	}

	@Override
	public Tokenizer create(AttributeFactory factory) {

		return new CharNGramTokenizer(factory, maxlength, issearch);
	}

	@Override
	public Analyzer ajust(String[] strs) {
		return new YlikeAnalyzer(maxlength, issearch).ajust(strs);

	}

	@Override
	public Tokenizer highlight() {
		return new CharNGramTokenizer(maxlength, issearch);

	}

}
