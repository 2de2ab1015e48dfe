/*
 * Keeps at most one open IndexWriter. Every public method is synchronized, so rows from concurrent
 * segment tasks all go into whichever index is open at that moment. The first row written with no
 * path set opens an index itself. setOutputPath closes the current index before it opens the next
 * one, and flush commits without closing.
 */
package cn.net.valmedor;

import java.io.IOException;
import java.nio.file.Paths;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.Path;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.solr.common.params.SolrParams;

/**
 * export.type=index: writes exported rows as documents of a Lucene index under export.path (one
 * index per file name a segment sets), each output column (facet.field) an indexed, stored string.
 */
public class IndexExporter extends ExportWriter {
	final SolrParams params;
	final String[] columns;
	IndexWriter writer = null;

	public IndexExporter(SolrParams params) {
		this.params = params;
		this.columns = params.getParams("facet.field");
	}

	@Override
	public synchronized void setOutputPath(Path path) throws IOException {
		// The old writer is closed before the new one is created, so at no point are two writers
		// held.
		closeIndex();
		writer = new IndexWriter(FSDirectory.open(Paths.get(path.toUri().getPath())), new IndexWriterConfig(new KeywordAnalyzer()));
	}

	@Override
	@SneakyThrows
	public synchronized void writeRow(Object[] values, String joinChar, String nullStr) {
		if (writer == null) {
			// Rows that arrive before any setOutputPath go to export.path/index_{request id}.
			setOutputPath(new Path(params.get("export.path"), "index_" + RequestIds.get()));
		}
		Document doc = new Document();
		// Only min(values, columns) fields are stored. A row of three values with two configured
		// columns keeps just the first two values.
		for (int i = 0; i < values.length && i < columns.length; i++) {
			Object v = values[i];
			String s = v == null || DocValues2.isNullOrMissing(String.valueOf(v)) ? nullStr : String.valueOf(v);
			doc.add(new StringField(columns[i], s, Field.Store.YES));
		}
		// Added documents become visible in the index only after flush commits them or the writer
		// is closed.
		writer.addDocument(doc);
	}

	@Override
	@SneakyThrows
	public synchronized void flush() {
		if (writer != null) {
			writer.commit();
		}
	}

	@Override
	@SneakyThrows
	public synchronized void close() {
		closeIndex();
	}

	private void closeIndex() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}
}
