/*
 * Gives callers an IndexWriterConfig through a single getter.
 */
package cn.net.valmedor;

import org.apache.lucene.index.IndexWriterConfig;

public interface WriterConfigSupplier {
	IndexWriterConfig getWriterConfig();
}
