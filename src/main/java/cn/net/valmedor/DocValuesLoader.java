/*
 * Builds the reader for one field of one segment when the doc-values pool lacks it. load() chooses
 * by schema type. A field with no type gets an EmptyDocValues, a multi-valued non-text type gets a
 * MultiValuedDocValues, and anything else, including a multi-valued TextField, gets a
 * DefaultDocValues. It logs the start and the elapsed milliseconds.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.lucene.index.LeafReader;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.TextField;

final class DocValuesLoader implements Callable {
	final List<Object> keys;
	final IndexSchema schema;
	final String fieldName;
	final LeafReader reader;

	DocValuesLoader(List<Object> keys, IndexSchema schema, String fieldName, LeafReader reader) {
		this.keys = keys;
		this.schema = schema;
		this.fieldName = fieldName;
		this.reader = reader;
	}

	public AsyncValue load() {
		DocValues2.logger
				.info("INSTANCE YdbDocValues begin,"
						+ DocValuesCaches.getInstance().nonSoftDocValuesPool
								.getSize() + "," + keys.toString());
		Object result = null;
		long b = MillisecondClock.CLOCK.now();
		FieldType type = schema.getFieldTypeNoEx(fieldName);
		if (type == null) {
			result = new EmptyDocValues();
		} else {
			if (type.isMultiValued() && !(type instanceof TextField)) {
				result = new MultiValuedDocValues(schema, this.fieldName,reader, keys);
			} else {
				result = new DefaultDocValues(schema, this.fieldName,reader, keys);
			}
		}
		QueryModeSwitch.check();
		long end = MillisecondClock.CLOCK.now();
		DocValues2.logger
				.info("INSTANCE YdbDocValues " + keys.toString() + "," + (end - b));
		// Wraps every loaded reader the same way, with Long.MAX_VALUE as the second argument.
		return new AsyncGet.AsyncValue(result, Long.MAX_VALUE);
	}

	public Object call() {
		return load();
	}
}
