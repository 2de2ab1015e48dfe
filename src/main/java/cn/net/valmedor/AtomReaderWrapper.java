/*
 * Pairs a DirectoryReader with one IndexSearcher built over it at construction; both fields are
 * final, so getSearcher returns that same searcher on every call.
 */
package cn.net.valmedor;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * One opened reader of an IndexSearcherRef with its searcher.
 */
public class AtomReaderWrapper {
	private final DirectoryReader reader;
	private final IndexSearcher searcher;

	AtomReaderWrapper(DirectoryReader reader) {
		this.reader = reader;
		this.searcher = new IndexSearcher(reader);
	}

	public DirectoryReader getReader() {
		return reader;
	}

	public IndexSearcher getSearcher() {
		return searcher;
	}
}
