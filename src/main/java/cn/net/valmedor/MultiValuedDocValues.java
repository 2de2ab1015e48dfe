/*
 * getAccessor opens the field's sorted-set doc values for one leaf reader. It wraps them in an
 * accessor that turns a document into the list of its segment ordinals. toKey maps an ordinal back
 * to text, through the schema field type when one exists. If the doc values are unavailable,
 * getAccessor returns UnsupportedValues, whether the field has no doc values or reading them
 * fails. The accessor's reads and lookups share one doc-values cursor and lock on it.
 */
package cn.net.valmedor;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;

/**
 * Reader of a multi-valued field through its sorted-set doc values (Solr keeps multi-valued
 * numbers there too, as indexed bytes). Values are segment ordinals; a document without values
 * reads one missing value. Each accessor holds its own doc values and serializes reads on it.
 */
public class MultiValuedDocValues extends DocValues2 {
	final IndexSchema schema;
	final String fieldName;
	final LeafReader reader;
	final List<Object> keys;

	public MultiValuedDocValues(IndexSchema schema, String fieldName, LeafReader reader, List<Object> keys) {
		this.schema = schema;
		this.fieldName = fieldName;
		this.reader = reader;
		this.keys = keys;
	}

	@Override
	public boolean isMultiValued() {
		return true;
	}

	@Override
	public ValueType getValueType() {
		return ValueType.string;
	}

	/**
	 * Each call opens fresh doc values, so separate accessors never share a cursor.
	 */
	@Override
	public ValueAccessor getAccessor() {
		final SortedSetDocValues dv;
		try {
			dv = reader.getSortedSetDocValues(fieldName);
		} catch (IOException e) {
			logger.error("getSortedSetDocValues " + fieldName, e);
			return new UnsupportedValues();
		}
		if (dv == null) {
			return new UnsupportedValues();
		}
		// The type may be null for a field missing from the schema; toKey then falls back to plain
		// UTF-8 decoding.
		final FieldType type = schema.getFieldTypeNoEx(fieldName);
		return new MultiValueAccessor() {
			@Override
			public boolean isMultiValued() {
				return true;
			}

			@Override
			public Number[] readValues(int docID) {
				// setDocument and nextOrd move one cursor, so two threads reading at once would
				// mix their ordinals.
				synchronized (dv) {
					dv.setDocument(docID);
					java.util.ArrayList<Number> ords = new java.util.ArrayList<Number>();
					for (long ord; (ord = dv.nextOrd()) != SortedSetDocValues.NO_MORE_ORDS;) {
						ords.add((int) ord);
					}
					// A document with ordinals 3 and 7 gives [3, 7]. A document with none gives
					// [MISSING_VALUE], so callers always get at least one element.
					if (ords.isEmpty()) {
						return new Number[] { MISSING_VALUE };
					}
					return ords.toArray(new Number[ords.size()]);
				}
			}

			@Override
			public Number getValue() {
				return DocValues2.INT_SAMPLE;
			}

			@Override
			public String formatValue(Number value) {
				return formatValue(value, MISSING_VALUE_STR);
			}

			@Override
			public String formatValue(Number value, String _default) {
				// A missing value has a null key, so it formats as the given default.
				Object key = toKey(value);
				return key == null ? _default : key.toString();
			}

			@Override
			public Object toKey(Number value) {
				// The missing value is checked first because it is not an ordinal that lookupOrd
				// could resolve.
				if (isMissingValue(value)) {
					return null;
				}
				// The lookup locks the same doc values as readValues, so it cannot run between
				// that method's setDocument and nextOrd calls.
				synchronized (dv) {
					BytesRef br = dv.lookupOrd(value.longValue());
					// indexedToReadable turns indexed bytes, such as trie-encoded numbers, back
					// into readable text.
					return type == null ? br.utf8ToString() : type.indexedToReadable(br, getThreadLocalBuilder()).toString();
				}
			}
		};
	}
}
