/*
 * Lucene TokenizerFactory that reads its settings from the argument map, creates
 * WordNGramTokenizers with them and delegates ajust to a SimpleTextAnalyzer built from the same
 * values.
 */
package cn.net.zalsaza.ydb.tokenizer;

import cn.net.valmedor.AnalyzerFactory;
import cn.net.valmedor.WordNGramTokenizer;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class SimpleTextFactory extends TokenizerFactory implements AnalyzerFactory {
	private int maxlength = 4;
	private int minlength = 2;
	private boolean issearch = false;
	private boolean ismaketag = false;
	private int maxwordlength = 4;

	public SimpleTextFactory(Map<String, String> args) {
		super(args);

		maxlength = getInt(args, "maxTokenLength", 4);
		minlength = getInt(args, "minTokenLength", 2);
		// The maxWordLength default here is 255, so without the parameter the word length is 255,
		// not the field's initial 4.
		maxwordlength = getInt(args, "maxWordLength", 255);
		issearch = getBoolean(args, "isforsearch", false);
		ismaketag = getBoolean(args, "ismaketag", false);

	}

	@Override
	public Tokenizer create(AttributeFactory factory) {
		// The argument order differs from the map keys: ismaketag, attribute factory, word length,
		// maximum, minimum, search flag.
		return new WordNGramTokenizer(ismaketag, factory, maxwordlength, maxlength, minlength, issearch);
	}

	@Override
	public Analyzer ajust(String[] strs) {
		return new SimpleTextAnalyzer(ismaketag, maxwordlength, maxlength, minlength, issearch).ajust(strs);
	}

	@Override
	public Tokenizer highlight() {
		WordNGramTokenizer a = new WordNGramTokenizer(ismaketag, maxwordlength, maxlength, minlength, issearch);
		a.setEnded();
		return a;

	}

}
