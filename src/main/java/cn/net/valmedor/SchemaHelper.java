package cn.net.valmedor;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.Term;
import org.apache.solr.schema.IndexSchema;

/**
 * The placeholder document a merge writes when it has too few sources, and the term that
 * deletes it again. Queries leave it out with "-higoempty_emptydoc_s:1".
 */
public class SchemaHelper {
	public static final String EMPTY_DOC_FIELD = "higoempty_emptydoc_s";

	public static Document buildEmptyDocument(IndexSchema schema) {
		Document doc = new Document();
		doc.add(new StringField(EMPTY_DOC_FIELD, "1", Field.Store.NO));
		return doc;
	}

	public static Term buildDeleteTerm(IndexSchema schema) {
		return new Term(EMPTY_DOC_FIELD, "1");
	}
}
