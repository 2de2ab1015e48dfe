/*
 * Reads several fields of one segment together and emits each doc's values as rows. The
 * constructor creates a DocValues2 for each name and records its accessor, whether it is
 * string-typed, and whether it is multi-valued. forEachRow fills the caller's values array: with
 * no multi-valued field it emits exactly one row per doc; otherwise it emits one row for each
 * combination of the fields' values.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import java.util.Iterator;

import org.apache.lucene.index.LeafReader;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;

public class MultiFieldReader {
	public String[] fieldNames;
	public ValueAccessor[] accessors;
	public boolean[] stringFlags;
	public boolean[] multiValuedFlags;
	public int fieldCount = 0;
	public int singleValueCount = 0;

	public MultiFieldReader(String[] names, IndexSearcherRef searcher,
			IndexSchema schema, YdbLeafReader leafReader, LeafReader reader, SolrParams params) {
		// A null names array is treated as empty, so fieldCount becomes 0.
		if (names == null) {
			names = new String[0];
		}
		this.fieldNames = names;
		this.fieldCount = names.length;
		this.singleValueCount = 0;
		this.accessors = new ValueAccessor[this.fieldCount];
		this.stringFlags = new boolean[this.fieldCount];
		this.multiValuedFlags = new boolean[this.fieldCount];
		for (int i = 0; i < this.fieldCount; i++) {
			DocValues2 docValues = DocValues2.create(searcher, schema, names[i],
					leafReader, reader);
			accessors[i] = docValues.getAccessor();
			stringFlags[i] = ValueType.string.equals(docValues.getValueType());
			multiValuedFlags[i] = docValues.isMultiValued();
			if(multiValuedFlags[i]){
				hasMultiValued = true;
			}
			if (!accessors[i].isMultiValued()) {
				this.singleValueCount++;
			}
		}
	}

	public boolean hasMultiValued = false;
	/**
	 * values needs at least fieldCount slots and is overwritten for every row, so a consumer that
	 * keeps a row must copy it.
	 */
	public void forEachRow(int docID, Number[] values, RowConsumer consumer) {
		if(!hasMultiValued){
			for (int i = 0; i < this.fieldCount; i++) {
				values[i] = accessors[i].getValue(docID);
			}
			consumer.consume(values);
			return;
		}
		
		Number[][] allValues = new Number[this.fieldCount][];
		int[] cureentSize = new int[this.fieldCount];
		for (int i = 0; i < this.fieldCount; i++) {
			allValues[i] = accessors[i].getValues(docID);
			cureentSize[i] = allValues[i].length;
		}
		// ProductIterator gets each field's value count and yields index tuples that pick one
		// value per field.
		Iterator<int[]> iter = new ProductIterator(cureentSize);
		while (iter.hasNext()) {
			int[] slot = iter.next();
			for (int i = 0; i < slot.length; i++) {
				values[i] = allValues[i][slot[i]];
			}
			consumer.consume(values);
		}
	}
}
