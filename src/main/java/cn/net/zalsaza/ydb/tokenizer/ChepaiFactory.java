/*
 * Lucene TokenizerFactory counterpart of ChepaiAnalyzer: it reads the same four settings from its
 * argument map, creates NGramTokenizers with them and delegates ajust to a ChepaiAnalyzer built
 * from those values.
 */
package cn.net.zalsaza.ydb.tokenizer;

import cn.net.valmedor.AnalyzerFactory;
import cn.net.valmedor.NGramTokenizer;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class ChepaiFactory extends TokenizerFactory implements AnalyzerFactory {
	private int maxlength = 4;
	private int minlength = 2;
	private boolean issearch = false;
	private boolean ismaketag = false;

	public ChepaiFactory(Map<String, String> args) {
		super(args);

		// Each parameter falls back to its default when absent, so the field initializers are
		// always overwritten.
		maxlength = getInt(args, "maxTokenLength", 4);
		minlength = getInt(args, "minTokenLength", 2);
		issearch = getBoolean(args, "isforsearch", false);
		ismaketag = getBoolean(args, "ismaketag", false);

	}

	@Override
	public Tokenizer create(AttributeFactory factory) {

		// Uses the caller's AttributeFactory, unlike highlight below, which uses the constructor
		// without one.
		return new NGramTokenizer(ismaketag, factory, maxlength, minlength, issearch);
	}

	@Override
	public Analyzer ajust(String[] strs) {
		return new ChepaiAnalyzer(ismaketag, maxlength, minlength, issearch).ajust(strs);

	}

	@Override
	public Tokenizer highlight() {
		NGramTokenizer toker = new NGramTokenizer(ismaketag, maxlength, minlength, issearch);
		toker.markEnded();
		return toker;

	}

}
