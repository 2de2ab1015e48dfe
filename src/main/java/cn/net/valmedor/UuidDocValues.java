package cn.net.valmedor;

import org.apache.lucene.index.LeafReader;
import org.apache.solr.schema.IndexSchema;

/**
 * The virtual column y_uuid_s: a row id made of the index tag, the segment number and the
 * document number, "tag_uuid_doc". The grouped value is the document number.
 */
public class UuidDocValues extends DocValues2 {
	final long uuid;
	final long tag;
	final int maxDoc;

	public UuidDocValues(LeafReader reader, IndexSchema schema, long uuid, long tag) {
		this.uuid = uuid;
		this.tag = tag;
		this.maxDoc = reader.maxDoc();
	}

	@Override
	public boolean isMultiValued() {
		return false;
	}

	@Override
	public ValueType getValueType() {
		return ValueType.string;
	}

	String prefix() {
		return tag + "_" + uuid + "_";
	}

	@Override
	public ValueAccessor getAccessor() {
		return new SingleValueAccessor() {
			@Override
			public boolean isMultiValued() {
				return false;
			}

			@Override
			public Number getValue(int docID) {
				return docID;
			}

			@Override
			public Number getValue() {
				return DocValues2.INT_SAMPLE;
			}

			/**
			 * Only ids of this segment parse to a document; others give the missing value.
			 */
			@Override
			public Number parseValue(String value) {
				if (value == null || !value.startsWith(prefix())) {
					return MISSING_VALUE;
				}
				try {
					int doc = Integer.parseInt(value.substring(prefix().length()));
					return doc >= 0 && doc < maxDoc ? doc : MISSING_VALUE;
				} catch (NumberFormatException e) {
					return MISSING_VALUE;
				}
			}

			@Override
			public String formatValue(Number value) {
				return formatValue(value, MISSING_VALUE_STR);
			}

			@Override
			public String formatValue(Number value, String _default) {
				return isMissingValue(value) ? _default : prefix() + value.intValue();
			}

			@Override
			public Object toKey(Number value) {
				return isMissingValue(value) ? null : prefix() + value.intValue();
			}

			@Override
			public Object getKey(int docID) {
				return prefix() + docID;
			}
		};
	}
}
