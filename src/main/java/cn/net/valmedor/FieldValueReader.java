/*
 * Builds one MultiFieldReader over the named export columns, using the YdbLeafReader's parent and
 * both readers, and turns a document into a row array holding one accessor key per column.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import org.apache.lucene.index.LeafReader;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;

/**
 * Reads the export columns of one document as their keys (text, numbers or null).
 */
public class FieldValueReader {
	final MultiFieldReader fields;

	public FieldValueReader(String[] names, LeafReader reader, YdbLeafReader leafReader, IndexSchema schema, SolrParams params) {
		this.fields = new MultiFieldReader(names, leafReader.parent, schema, leafReader, reader, params);
	}

	/**
	 * The row is as long as fieldCount, and slot i holds the key of accessor i, so the order of
	 * the columns follows the accessors.
	 */
	public Object[] getObjects(int docID) {
		Object[] row = new Object[fields.fieldCount];
		for (int i = 0; i < row.length; i++) {
			row[i] = fields.accessors[i].getKey(docID);
		}
		return row;
	}
}
