/*
 * Builds the value reader for one field of one index segment, and holds shared helpers for missing
 * values. create() routes on the field name. The virtual y_uuid_s gets a UuidDocValues stamped
 * with numbers kept in the row-id cache, y_index_s gets an IndexDocValues, and empty or wildcard
 * names get an EmptyDocValues. Any other field goes through the shared doc-values pool:
 * DocValuesLoader builds the reader and FieldCacheCallback hands the result to the leaf reader.
 * Subclasses expose their values through a ValueAccessor and report whether the field is
 * multi-valued and what its ValueType is.
 */
package cn.net.valmedor;

import lombok.SneakyThrows;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.document.FieldType.NumericType;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.util.CharsRefBuilder;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

public abstract class DocValues2 {
	public static org.slf4j.Logger logger = org.slf4j.LoggerFactory
			.getLogger("zalsaza.YdbDocValues");
	/**
	 * One sample each of Integer, Long and Double: what getValue() gives to tell a field's Number kind.
	 */
	public static Number INT_SAMPLE = new Integer(1);
	public static Number LONG_SAMPLE = new Long(2);
	public static Number DOUBLE_SAMPLE = new Double(3);

	/**
	 * Supplies uuid numbers for y_uuid_s keys that are not yet in the row-id cache, and
	 * tagSequence does the same per index id; both are static and start from 0 in each JVM.
	 */
	private static AtomicLong uuidSequence = new AtomicLong(0);
	private static AtomicLong tagSequence = new AtomicLong(0);

	public abstract boolean isMultiValued();

	public abstract ValueAccessor getAccessor();

	public abstract ValueType getValueType();

	/**
	 * Applies the same name tests that create() uses to route to a virtual reader; the schema
	 * argument is not consulted.
	 */
	public static boolean isVirtualField(IndexSchema schema, String name) {
		if (name.equals("y_uuid_s")) {
			return true;
		}
		if (name.equals("y_index_s")) {
			return true;
		}
		if (name.startsWith("higoempty_") || name.trim().equals("*")) {
			return true;
		}
		return false;
	}

	@SneakyThrows
	public static DocValues2 create(IndexSearcherRef searcher,
			IndexSchema schema, String name, YdbLeafReader leafReader,
			LeafReader reader) {
		// A null name yields an empty reader rather than an error.
		if (name == null) {
			return new EmptyDocValues();
		}

		int valueType = 1;

		// indexKey depends only on the searcher's index id, so every segment and field of one
		// index shares one tag. key adds the schema index, table, partition, segment cache key and
		// field name.
		List<Object> indexKey = Arrays.asList(valueType,
				String.valueOf(searcher.indexId));
		List<Object> key = Arrays.asList(2, IndexSchema.schemaIndex.get(),
				searcher.getTableName(), searcher.getPartition(),
				Utils.getCoreCacheKey(searcher, reader), name);
		if (name.equals("y_uuid_s")) {
			Long uuid;
			Long tag;
			// Locking on the class makes the get-or-assign-then-put atomic, so threads asking for
			// the same key receive the same number; put also runs on a hit and stores the same
			// value again.
			synchronized (DocValues2.class) {
				uuid = DocValuesCaches.getInstance().rowIdCache.get(key);
				if (uuid == null) {
					uuid = uuidSequence.incrementAndGet();
				}
				DocValuesCaches.getInstance().rowIdCache.put(key, uuid);

				tag = DocValuesCaches.getInstance().rowIdCache.get(indexKey);
				if (tag == null) {
					tag = tagSequence.incrementAndGet();
				}
				DocValuesCaches.getInstance().rowIdCache.put(indexKey, tag);
			}

			return new UuidDocValues(reader, schema, uuid, tag);
		}
		if (name.equals("y_index_s")) {
			return new IndexDocValues();
		}
		if (name.startsWith("higoempty_") || name.trim().equals("*")) {
			return new EmptyDocValues();
		}

		// normalKey leaves out the schema index that key carries. Both keys go to AsyncGet
		// together with the loader that builds the reader and the callback that receives the
		// result.
		List<Object> normalKey = Arrays.asList(3, searcher.getTableName(), searcher.getPartition(),
				Utils.getCoreCacheKey(searcher, reader), name);
		return (DocValues2) AsyncGet.async(DocValuesCaches.getInstance().nonSoftDocValuesPool, key,
				normalKey, new FieldCacheCallback(
						leafReader), new DocValuesLoader(key, schema, name,
						reader));
	}

	/**
	 * True only for INT, LONG, FLOAT and DOUBLE numeric types; a field missing from the schema, or
	 * any failure while resolving it, yields false instead of an exception.
	 */
	public final static boolean isNumericField(final IndexSchema schema,
			final String name) {
		NumericType numericType = null;
		try {
			SchemaField indexField = schema.getField(name);
			numericType = indexField.getType().getNumericType();
			if (numericType == null) {
				return false;
			}
			if (NumericType.INT.equals(numericType)) {
				return true;
			}
			if (NumericType.DOUBLE.equals(numericType)) {
				return true;
			}
			if (NumericType.FLOAT.equals(numericType)) {
				return true;
			}
			if (NumericType.LONG.equals(numericType)) {
				return true;
			}
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Sentinel for an absent value: MIN_VALUE + 1024 = -2147482624. isMissingValue treats anything
	 * strictly within 512 of it as missing, that is, between -2147483136 and -2147482112 with both
	 * ends excluded.
	 */
	public static final Integer MISSING_VALUE = Integer.MIN_VALUE + 1024;
	public static final double LOWER_BOUND = MISSING_VALUE.intValue() - 512;
	public static final double UPPER_BOUND = MISSING_VALUE.intValue() + 512;
	public static final String MISSING_VALUE_STR = String
			.valueOf(MISSING_VALUE);
	/**
	 * What a result row reports for a statistic its group has no value for.
	 */
	public static final Number DEFAULT_STAT_VALUE = 0;

	/**
	 * Missing means null, a backslash followed by N, "null" in any letter case, or text whose
	 * Utils.parseDouble result lands in the sentinel band.
	 */
	public static final boolean isNullOrMissing(final String str) {
		if (str == null) {
			return true;
		}
		if (str.equals("\\N")) {
			return true;
		}
		if (str.toLowerCase().equals("null")) {
			return true;
		}
		return isMissingValue(Utils.parseDouble(str));
	}

	/**
	 * A null Number counts as missing; otherwise the double value is compared, so -2147482624.0 is
	 * missing and 0 is not.
	 */
	public static final boolean isMissingValue(Number value) {
		if (value == null) {
			return true;
		}
		double v = value.doubleValue();
		if (LOWER_BOUND < v && UPPER_BOUND > v) {
			return true;
		}
		return false;
	}

	public final long getMissingValue() {
		return MISSING_VALUE;
	}

	/**
	 * Gives sizes in the order doc-values pool, searcher cache, ord pool, which is the order
	 * describe() expects.
	 */
	public static int[] getCacheSizes() {
		return new int[] {
				DocValuesCaches.getInstance().nonSoftDocValuesPool.getSize(),
				IndexSearcherRef.getCacheSize(),
				DocValuesCaches.getInstance().ordDocValuesPool.getSize() };
	}

	public static String describe(int[] size) {
		return "field:" + size[0] + "," + size[1] + ",ord:" + size[2];
	}

	private static final ThreadLocal<CharsRefBuilder> BUILDER_CACHE = new ThreadLocal<CharsRefBuilder>();

	/**
	 * Hands the calling thread a cleared builder and reuses one per thread. A builder whose
	 * content went past 10240 chars is replaced with a new one instead of being kept.
	 */
	public static final CharsRefBuilder getThreadLocalBuilder(){
		CharsRefBuilder build = BUILDER_CACHE.get();
		if(build == null || build.length() > 10240){
			build = new CharsRefBuilder();
			BUILDER_CACHE.set(build);
		}else{
			build.clear();
		}
		return build;
	}
	
}
