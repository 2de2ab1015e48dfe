package cn.net.valmedor;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Implemented by the project's tokenizer factories and analyzers. ajust derives a search-mode
 * analyzer fitted to the pieces of a like pattern (YlikeCustom tokenizes every piece with it), and
 * highlight gives a standalone tokenizer whose offsets point into the original text.
 */
public interface AnalyzerFactory {
	public Analyzer ajust(String[] strs);

	public Tokenizer highlight();
}
