package org.apache.solr.search;

/**
 * The project's own collector (not part of Solr): gathers the matching documents of a plain
 * Lucene search into a DocSet, without scores and without Solr's filter cache.
 */
public class DocSetCollectorNonFilter extends DocSetCollector {
	public DocSetCollectorNonFilter(int smallSetSize, int maxDoc) {
		super(smallSetSize, maxDoc);
	}
}
