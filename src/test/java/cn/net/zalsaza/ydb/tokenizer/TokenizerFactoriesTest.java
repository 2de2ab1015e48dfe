package cn.net.zalsaza.ydb.tokenizer;

import static org.junit.Assert.assertEquals;

import cn.net.valmedor.AnalyzerFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.util.TokenFilterFactory;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.solr.analysis.TokenizerChain;
import org.junit.Test;

/**
 * The tokenizer factories as the schema SolrSchemaBuilder writes names them (same arguments),
 * wrapped in Solr's TokenizerChain the way Solr builds a field type's analyzers, and the analyzers
 * through Analyzer.tokenStream.
 */
public class TokenizerFactoriesTest {

	static Map<String, String> args(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	static Analyzer chain(TokenizerFactory f) {
		return new TokenizerChain(f, new TokenFilterFactory[0]);
	}

	public static List<String> terms(Analyzer a, String text) throws IOException {
		List<String> out = new ArrayList<String>();
		try (TokenStream ts = a.tokenStream("f", new StringReader(text))) {
			CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
			ts.reset();
			while (ts.incrementToken()) {
				out.add(term.toString());
			}
			ts.end();
		}
		return out;
	}

	static List<String> offsets(TokenStream ts, String text) throws IOException {
		List<String> out = new ArrayList<String>();
		CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
		OffsetAttribute off = ts.addAttribute(OffsetAttribute.class);
		if (text != null) {
			((Tokenizer) ts).setReader(new StringReader(text));
		}
		ts.reset();
		while (ts.incrementToken()) {
			out.add(term + "@" + off.startOffset() + "-" + off.endOffset());
		}
		ts.end();
		ts.close();
		return out;
	}

	static final String TEXT = "Ab12 中国";
	static final String PLATE = "京A12中";

	/** Word tokens: a run of letters and digits, or one Chinese character; grams of 1 to 3 words. */
	@Test
	public void simpleTextFactory() throws IOException {
		Analyzer index = chain(new SimpleTextFactory(args("maxTokenLength", "3", "minTokenLength", "1", "isforsearch", "false")));
		Analyzer query = chain(new SimpleTextFactory(args("maxTokenLength", "3", "minTokenLength", "1", "isforsearch", "true")));
		Analyzer tagged = chain(new SimpleTextFactory(args("ismaketag", "true", "maxTokenLength", "3", "minTokenLength", "1", "isforsearch", "false")));
		assertEquals(Arrays.asList("ab12", "中", "国", "ab12中", "中国", "ab12中国"), terms(index, TEXT));
		assertEquals(Arrays.asList("ab12中国"), terms(query, TEXT));
		assertEquals(Arrays.asList("1@ab12", "1@中", "1@国", "2@ab12中", "2@中国", "3@ab12中国"), terms(tagged, TEXT));
	}

	/** Character grams from minTokenLength to maxTokenLength; search mode only the longest. */
	@Test
	public void chepaiFactory() throws IOException {
		Analyzer index = chain(new ChepaiFactory(args("maxTokenLength", "5", "minTokenLength", "2", "isforsearch", "false")));
		Analyzer query = chain(new ChepaiFactory(args("maxTokenLength", "5", "minTokenLength", "2", "isforsearch", "true")));
		Analyzer charlike = chain(new ChepaiFactory(args("ismaketag", "true", "maxTokenLength", "5", "minTokenLength", "1", "isforsearch", "true")));
		assertEquals(Arrays.asList("京a", "a1", "12", "2中", "京a1", "a12", "12中", "京a12", "a12中", "京a12中"), terms(index, PLATE));
		assertEquals(Arrays.asList("京a12中"), terms(query, PLATE));
		assertEquals(Arrays.asList("5@京a12中"), terms(charlike, PLATE));
		assertEquals(Arrays.asList("3@a12"), terms(charlike, "a12"));
	}

	/** Fixed-length grams; index mode frames the text with '^', search mode pads short text. */
	@Test
	public void ylikeFactory() throws IOException {
		Analyzer index = chain(new YlikeFactory(args("TokenLength", "4", "isforsearch", "false")));
		Analyzer query = chain(new YlikeFactory(args("TokenLength", "4", "isforsearch", "true")));
		assertEquals(Arrays.asList("^ab1", "ab1中", "b1中^", "1中^^", "中^^^"), terms(index, "Ab1中"));
		assertEquals(Arrays.asList("ab1中"), terms(query, "Ab1中"));
		assertEquals(Arrays.asList("ab1中", "b1中x"), terms(query, "Ab1中x"));
		assertEquals(Arrays.asList("ab^^"), terms(query, "Ab"));
		// an input '^' is not a marker in index mode
		assertEquals(Arrays.asList("^\u0001a^", "\u0001a^^", "a^^^"), terms(new YlikeAnalyzer(4, false), "^a"));
	}

	@Test
	public void simpleTextAnalyzer() throws IOException {
		assertEquals(Arrays.asList("ab12", "中", "国", "ab12中", "中国", "ab12中国"), terms(new SimpleTextAnalyzer(false, 255, 3, 1, false), TEXT));
		assertEquals(Arrays.asList("ab12中国"), terms(new SimpleTextAnalyzer(false, 255, 3, 1, true), TEXT));
		// maxwordlen cuts long runs
		assertEquals(Arrays.asList("abc", "d12", "abcd12"), terms(new SimpleTextAnalyzer(false, 3, 3, 1, false), "abcd12"));
	}

	@Test
	public void chepaiAnalyzer() throws IOException {
		assertEquals(Arrays.asList("京a", "a1", "12", "2中", "京a1", "a12", "12中", "京a12", "a12中", "京a12中"), terms(new ChepaiAnalyzer(false, 5, 2, false), PLATE));
		assertEquals(Arrays.asList("京a12中"), terms(new ChepaiAnalyzer(false, 5, 2, true), PLATE));
		// fewer characters than minlength: no token
		assertEquals(Arrays.asList(), terms(new ChepaiAnalyzer(false, 5, 3, true), "京A"));
	}

	/** ajust: search mode with the smallest positive token count of the pieces as the gram size. */
	@Test
	public void ajustFitsGramSizeToPieces() throws IOException {
		Analyzer chepai = ((AnalyzerFactory) new ChepaiFactory(args("maxTokenLength", "5", "minTokenLength", "2"))).ajust(new String[] { "京A12", "中国" });
		assertEquals(Arrays.asList("京a", "a1", "12", "2中"), terms(chepai, PLATE));
		Analyzer simple = ((AnalyzerFactory) new SimpleTextFactory(args("maxTokenLength", "3", "minTokenLength", "1"))).ajust(new String[] { "ab 中国", "", "x9" });
		assertEquals(Arrays.asList("ab12", "中", "国"), terms(simple, TEXT));
		Analyzer ylike = ((AnalyzerFactory) new YlikeFactory(args("TokenLength", "4"))).ajust(new String[] { "ab", "cdef" });
		assertEquals(Arrays.asList("cdef", "defg"), terms(ylike, "cdefg"));
	}

	/** Index mode shifts each gram size's offsets past the text; highlight() keeps them plain. */
	@Test
	public void highlightOffsets() throws IOException {
		ChepaiAnalyzer a = new ChepaiAnalyzer(false, 3, 2, false);
		assertEquals(Arrays.asList("京a@0-2", "a1@1-3", "京a1@4-7"), offsets(a.tokenStream("f", "京A1"), null));
		assertEquals(Arrays.asList("京a@0-2", "a1@1-3", "京a1@0-3"), offsets(a.highlight(), "京A1"));
		SimpleTextFactory f = new SimpleTextFactory(args("maxTokenLength", "2", "minTokenLength", "1"));
		assertEquals(Arrays.asList("ab12@0-4", "中@5-6", "ab12中@0-6"), offsets(f.highlight(), "Ab12 中"));
	}
}
