/*
 * Works out, for one field of one index segment, which kind of doc values it has: int, long,
 * float, double, single-valued string, or unsupported. It then hands out accessors that read those
 * values per document. The constructor only records the schema, field name and reader. initialize
 * does the real work the first time ensureInitialized is called, running through DocValuesCaches,
 * and then drops its reader references. createAccessor picks a concrete SingleValueAccessor from
 * the resolved type and from whether a docs-with-field bitset exists, and those accessors call
 * back into the get, lookup and format methods here. Reads of the shared Lucene structures are
 * serialized on valueLock, and reads of the bitset on bitsLock.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.document.FieldType.NumericType;
import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDocValues extends DocValues2
{
    public static Logger logger;
    private final IndexSchema schema;
    private final String fieldName;
    private CodecReader codecReader;
    private LeafReader leafReader;
    private SchemaField schemaField;
    private FieldType fieldType;
    /**
     * Bitset of documents that have a value for the field. It is null when it could not be
     * obtained, and createAccessor then picks the non-nullable accessors.
     */
    private Bits docsWithField;
    /**
     * Starts as UNSUPPORT and keeps that value unless initialize reaches a recognized numeric type
     * or finds sorted values.
     */
    private ValueType valueType;
    private NumericDocValues numericValues;
    private SortedDocValues sortedValues;
    /**
     * Cursor over the sorted values' terms, used by lookupValue to turn a string into its ordinal.
     * It holds a position, so every use is guarded by valueLock.
     */
    private TermsEnum termsEnum;
    /**
     * Set to true by InitTask once initialize has finished or thrown. ensureInitialized reads it
     * without locking as its fast path.
     */
    AtomicBoolean initialized;
    final Object initLock;
    /**
     * Handed to AsyncGet when the ordinal-to-string cache for a string field is fetched.
     */
    List<Object> valueList;
    /**
     * Guards every read through numericValues, sortedValues and termsEnum, and every slot read or
     * write in the ordinal caches.
     */
    final Object valueLock;
    /**
     * Guards reads of docsWithField.
     */
    Object bitsLock;

    static {
        DefaultDocValues.logger = LoggerFactory.getLogger("zalsaza.YdbDocValuesDefault");
    }

    @Override
    public ValueType getValueType() {
        return this.valueType;
    }

    /**
     * Runs once per instance, through InitTask. It first looks up the schema field, and a failure
     * there means UNSUPPORT and an early stop. Next it gets the docs-with-field bitset. Then it
     * tries numeric doc values if the Solr type is numeric, and sorted doc values otherwise. Each
     * lookup prefers the codec's own doc values reader and falls back to the LeafReader when that
     * path is unavailable or throws.
     */
    final void initialize() {
        try {
            this.schemaField = this.schema.getField(this.fieldName);
        }
        catch (Throwable ex2) {
            // Without a schema field nothing else can be resolved, so the field is marked
            // unsupported.
            this.valueType = ValueType.UNSUPPORT;
            this.fieldType = null;
            DefaultDocValues.logger.info("##docfields######" + this.fieldName + "@" + this.valueType, ex2);
            HeartBeatRunTimeWarnExceptions.reportException("lazyInitSingleThread", ex2);
            return;
        }
        this.fieldType = this.schemaField.getType();
        try {
            final FieldInfo fi = FieldInfoResolver.resolveFieldInfo(this.codecReader, this.fieldName);
            // The direct codec path needs all three of these: a codec reader, its doc values
            // producer and resolved field info. Missing any one of them selects the generic
            // LeafReader call.
            if (this.codecReader != null && this.codecReader.getDocValuesReader() != null && fi != null) {
                this.docsWithField = this.codecReader.getDocValuesReader().getDocsWithField(fi);
            }
            else {
                this.docsWithField = this.leafReader.getDocsWithField(this.fieldName);
            }
        }
        catch (Throwable ex3) {
            // If the codec path throws, the LeafReader is tried once more. If that fails too,
            // docsWithField stays null and the accessors are built without missing-value
            // detection.
            this.docsWithField = null;
            DefaultDocValues.logger.info(
                    "##docfields######" + this.fieldName + "@" + this.valueType + "," + this.schemaField.hasDocValues() + "," + this.schemaField.multiValued() + ","
                            + this.schemaField.isPolyField(),
                    ex3);
            try {
                this.docsWithField = this.leafReader.getDocsWithField(this.fieldName);
            }
            catch (Throwable ex4) {
                this.docsWithField = null;
                DefaultDocValues.logger.info("##docfields######" + this.fieldName + "@" + this.valueType + "," + this.schemaField.hasDocValues() + ","
                        + this.schemaField.multiValued() + "," + this.schemaField.isPolyField(), ex4);
            }
        }
        FieldInfo fi2 = null;
        NumericType numericType;
        try {
            numericType = this.fieldType.getNumericType();
            // Non-null only for Solr numeric types. A null sends the field to the sorted-value
            // path below.
            if (numericType != null) {
                try {
                    fi2 = FieldInfoResolver.resolveFieldInfo(this.codecReader, this.fieldName);
                    if (this.codecReader != null && this.codecReader.getDocValuesReader() != null && fi2 != null) {
                        this.numericValues = this.codecReader.getDocValuesReader().getNumeric(fi2);
                    }
                    else {
                        this.numericValues = this.leafReader.getNumericDocValues(this.fieldName);
                    }
                }
                catch (Throwable ex5) {
                    DefaultDocValues.logger.info("##getSortedNumericDocValues######" + this.fieldName + "@" + this.valueType + "," + this.schemaField.hasDocValues()
                            + "," + this.schemaField.multiValued() + "," + this.schemaField.isPolyField(), ex5);
                    this.numericValues = this.leafReader.getNumericDocValues(this.fieldName);
                }
                // A missing numeric producer is only logged. valueType is still set below, and
                // createAccessor later returns UnsupportedValues because numericValues is null.
                if (this.numericValues == null) {
                    DefaultDocValues.logger.info("########numbric " + this.fieldName + "@" + this.valueType + "," + this.schemaField.hasDocValues() + ","
                            + this.schemaField.multiValued() + "," + this.schemaField.isPolyField());
                }
                // Maps the Lucene numeric type to this class's value type. Any numeric type not
                // listed stays UNSUPPORT.
                if (NumericType.INT.equals(numericType)) {
                    this.valueType = ValueType.INT;
                }
                else if (NumericType.DOUBLE.equals(numericType)) {
                    this.valueType = ValueType.DOUBLE;
                }
                else if (NumericType.FLOAT.equals(numericType)) {
                    this.valueType = ValueType.FLOAT;
                }
                else if (NumericType.LONG.equals(numericType)) {
                    this.valueType = ValueType.LONG;
                }
                else {
                    this.valueType = ValueType.UNSUPPORT;
                }
            }
        }
        catch (Throwable ex6) {
            // Any failure while reading the numeric type clears it, so the sorted-value path below
            // is tried instead. valueType is still UNSUPPORT at this point, because the mapping
            // above had not run.
            numericType = null;
            this.numericValues = null;
            DefaultDocValues.logger.info("#YdbDocValues#######numbric " + this.fieldName + "@" + this.valueType + "," + this.schemaField.hasDocValues() + ","
                    + this.schemaField.multiValued() + "," + this.schemaField.isPolyField());
        }
        if (numericType == null) {
            try {
                // A field counts as multi-valued if the schema says so or if the type asks for
                // multi-valued field caching. This chooses between SORTED and SORTED_SET doc
                // values.
                final boolean multiValued = this.schemaField.multiValued() || this.fieldType.multiValuedFieldCache();
                if (!multiValued) {
                    try {
                        final FieldInfo fi3 = FieldInfoResolver.resolveFieldInfo(this.codecReader, this.fieldName);
                        if (this.codecReader != null && this.codecReader.getDocValuesReader() != null && fi3 != null) {
                            this.sortedValues = this.codecReader.getDocValuesReader().getSorted(fi3);
                        }
                        else {
                            this.sortedValues = this.leafReader.getSortedDocValues(this.fieldName);
                        }
                    }
                    catch (Throwable ex7) {
                        DefaultDocValues.logger.info("##getSortedDocValues######" + this.fieldName + "@" + this.valueType + "," + this.schemaField.hasDocValues()
                                + "," + this.schemaField.multiValued() + "," + this.schemaField.isPolyField(), ex7);
                        this.sortedValues = this.leafReader.getSortedDocValues(this.fieldName);
                    }
                }
                else {
                    SortedSetDocValues sdv = null;
                    try {
                        final FieldInfo fi3 = FieldInfoResolver.resolveFieldInfo(this.codecReader, this.fieldName);
                        if (this.codecReader != null && this.codecReader.getDocValuesReader() != null && fi3 != null) {
                            sdv = this.codecReader.getDocValuesReader().getSortedSet(fi3);
                        }
                        else {
                            sdv = this.leafReader.getSortedSetDocValues(this.fieldName);
                        }
                    }
                    catch (Throwable ex8) {
                        DefaultDocValues.logger.info("##getSortedDocValues######" + this.fieldName + "@" + this.valueType + "," + this.schemaField.hasDocValues()
                                + "," + this.schemaField.multiValued() + "," + this.schemaField.isPolyField(), ex8);
                        sdv = this.leafReader.getSortedSetDocValues(this.fieldName);
                    }
                    if (sdv != null) {
                        // unwrapSingleton returns a SortedDocValues view only when the sorted set
                        // really holds at most one value per document. A truly multi-valued set
                        // gives null, and the field becomes UNSUPPORT.
                        this.sortedValues = DocValues.unwrapSingleton(sdv);
                    }
                }
                if (this.sortedValues != null) {
                    this.valueType = ValueType.string;
                    // The terms enum is taken once here and reused by every later lookupValue
                    // call.
                    this.termsEnum = this.sortedValues.termsEnum();
                }
                else {
                    this.valueType = ValueType.UNSUPPORT;
                }
            }
            catch (Throwable ex9) {
                // On failure in the sorted path valueType stays UNSUPPORT, since nothing above has
                // set it.
                this.numericValues = null;
                DefaultDocValues.logger.info("########getSortedDocValues  " + this.fieldName + "@" + this.valueType + "," + this.schemaField.hasDocValues() + ","
                        + this.schemaField.multiValued() + "," + this.schemaField.isPolyField(), ex9);
            }
        }
        DefaultDocValues.logger.info("###YdbDocValues#finally####" + this.fieldName + "@" + this.valueType + "," + this.schemaField.hasDocValues() + ","
                + this.schemaField.multiValued() + "," + this.schemaField.isPolyField() + ",codereader:" + (this.codecReader == null));
        // All doc-values producers have been obtained by now, so this object stops referencing the
        // segment readers.
        this.leafReader = null;
        this.codecReader = null;
    }

    /**
     * Double-checked start-up. The unlocked read skips the lock once initialized is true. Under
     * initLock the flag is checked again, so only one thread at a time can submit InitTask, and
     * threads queued on the lock see the flag before submitting again.
     */
    public final void ensureInitialized() {
        if (this.initialized.get()) {
            return;
        }
        synchronized (this.initLock) {
            if (this.initialized.get()) {
                return;
            }
            DocValuesCaches.getInstance().submitAndWait(new InitTask(this));
        }
    }

    /**
     * Only records its inputs, and nothing is read until ensureInitialized runs. When the reader
     * is also a CodecReader it is kept as one, which enables the direct doc-values-producer path
     * in initialize.
     */
    public DefaultDocValues(final IndexSchema schema, final String fieldName, final LeafReader reader, final List<Object> valueList) {
        this.valueType = ValueType.UNSUPPORT;
        this.numericValues = null;
        this.sortedValues = null;
        this.termsEnum = null;
        this.initialized = new AtomicBoolean(false);
        this.initLock = new Object();
        this.valueLock = new Object();
        this.bitsLock = new Object();
        this.fieldName = fieldName;
        this.schema = schema;
        this.leafReader = reader;
        if ((Object) this.leafReader instanceof CodecReader) {
            this.codecReader = (CodecReader) (Object) reader;
        }
        else {
            this.codecReader = null;
        }
        this.valueList = valueList;
    }

    @Override
    public boolean isMultiValued() {
        return false;
    }

    /**
     * Callers must know that docsWithField is non-null. The nullable accessors that call this are
     * created only in that case.
     */
    final boolean hasDocValue(final int docid) {
        synchronized (this.bitsLock) {
            return this.docsWithField.get(docid);
        }
    }

    /**
     * Triggers initialization, then chooses the accessor. UNSUPPORT gives UnsupportedValues. A
     * string field gets an ordinal-to-string cache array plus StringNullableValues or
     * StringValues. A numeric field gets the nullable or plain class for its type when
     * numericValues exists. A numeric type without numericValues falls through to
     * UnsupportedValues.
     */
    public final SingleValueAccessor createAccessor() {
        this.ensureInitialized();
        if (ValueType.UNSUPPORT.equals(this.valueType)) {
            return new UnsupportedValues();
        }
        OrdValueEntry[] ordVals = null;
        if (ValueType.string.equals(this.valueType)) {
            try {
                // The cache array comes from the shared ordDocValuesPool through AsyncGet, with
                // AsyncValueFactory as the creator of a new array. On IOException a private array
                // of the configured size is used instead, so lookups still work without sharing.
                ordVals = (OrdValueEntry[]) AsyncGet.async(DocValuesCaches.getInstance().ordDocValuesPool, this.valueList, null, null, new AsyncValueFactory(this));
            }
            catch (IOException e) {
                DefaultDocValues.logger.error("Value2", e);
                ordVals = new OrdValueEntry[UniqConfig.INSTANCE().docValuesMaxOrd().intValue()];
            }
        }
        // The bitset is read under bitsLock, so the choice between nullable and plain accessors
        // sees one consistent value.
        synchronized (this.bitsLock) {
            if (this.docsWithField != null) {
                if (ValueType.string.equals(this.valueType)) {
                    return new StringNullableValues(this, ordVals);
                }
                if (this.numericValues != null) {
                    if (ValueType.LONG.equals(this.valueType)) {
                        return new LongNullableValues(this);
                    }
                    if (ValueType.DOUBLE.equals(this.valueType)) {
                        return new DoubleNullableValues(this);
                    }
                    if (ValueType.INT.equals(this.valueType)) {
                        return new IntNullableValues(this);
                    }
                    if (ValueType.FLOAT.equals(this.valueType)) {
                        return new FloatNullableValues(this);
                    }
                }
            }
            else {
                if (ValueType.string.equals(this.valueType)) {
                    return new StringValues(this, ordVals);
                }
                if (this.numericValues != null) {
                    if (ValueType.LONG.equals(this.valueType)) {
                        return new LongValues(this);
                    }
                    if (ValueType.DOUBLE.equals(this.valueType)) {
                        return new DoubleValues(this);
                    }
                    if (ValueType.INT.equals(this.valueType)) {
                        return new IntValues(this);
                    }
                    if (ValueType.FLOAT.equals(this.valueType)) {
                        return new FloatValues(this);
                    }
                }
            }
        }
        return new UnsupportedValues();
    }

    /**
     * Lucene returns -1 for a document without a value. That is mapped to the shared MISSING_VALUE
     * sentinel, so string and numeric accessors report absence the same way.
     */
    final int getOrdinal(final int docid2) {
        synchronized (this.valueLock) {
            final int ord = this.sortedValues.getOrd(docid2);
            if (ord == -1) {
                return DocValues2.MISSING_VALUE;
            }
            return ord;
        }
    }

    final long getLong(final int docid2) {
        synchronized (this.valueLock) {
            return this.numericValues.get(docid2);
        }
    }

    /**
     * Double fields store the IEEE bit pattern in the long, so the value is reinterpreted rather
     * than cast. For example, raw 0x3FF0000000000000 gives 1.0.
     */
    final double getDouble(final int docid2) {
        synchronized (this.valueLock) {
            return Double.longBitsToDouble(this.numericValues.get(docid2));
        }
    }

    /**
     * The cast keeps only the low 32 bits of the stored long.
     */
    final int getInt(final int docid2) {
        synchronized (this.valueLock) {
            return (int)this.numericValues.get(docid2);
        }
    }

    /**
     * Float fields keep the float's 32-bit pattern in the low bits of the long. The cast keeps
     * those bits and intBitsToFloat reinterprets them.
     */
    final float getFloat(final int docid2) {
        synchronized (this.valueLock) {
            return Float.intBitsToFloat((int)this.numericValues.get(docid2));
        }
    }

    /**
     * Turns a query string into the form getValue returns: the term ordinal for strings, or the
     * parsed number for numeric types. Unsupported fields and terms absent from this segment give
     * getMissingValue. Null or missing strings give MISSING_VALUE. Unparseable numbers throw
     * NumberFormatException.
     */
    public Number lookupValue(final String val) throws IOException {
        this.ensureInitialized();
        if (ValueType.UNSUPPORT.equals(this.valueType)) {
            return this.getMissingValue();
        }
        if (this.isNullOrMissing(val)) {
            return DocValues2.MISSING_VALUE;
        }
        if (ValueType.string.equals(this.valueType)) {
            synchronized (this.valueLock) {
                // seekExact and ord both use the shared termsEnum cursor, so they must run
                // together under valueLock. The ord is narrowed to int to match getOrdinal.
                if (this.termsEnum.seekExact(new BytesRef(val))) {
                    return (int)this.termsEnum.ord();
                }
            }
            return this.getMissingValue();
        }
        if (this.numericValues != null) {
            if (ValueType.LONG.equals(this.valueType)) {
                return Long.parseLong(val);
            }
            if (ValueType.DOUBLE.equals(this.valueType)) {
                return Double.parseDouble(val);
            }
            if (ValueType.INT.equals(this.valueType)) {
                return Integer.parseInt(val);
            }
            if (ValueType.FLOAT.equals(this.valueType)) {
                return Float.parseFloat(val);
            }
        }
        return this.getMissingValue();
    }

    /**
     * Looks up an ordinal's string through a direct-mapped cache. The slot is the key modulo the
     * array length, and a slot holding a different ordinal is overwritten: with length 1000,
     * ordinals 5 and 1005 share slot 5 and evict each other. Negative keys give a negative slot
     * and return null. A failed lookupOrd caches and returns null for that ordinal.
     */
    final String lookupCachedDouble(final double key, final OrdValueEntry[] valueCache) {
        synchronized (this.valueLock) {
            // For a double key the remainder is taken in floating point before the cast. For
            // example, 2345.0 % 1000 is 345.0, which gives slot 345.
            final int slot = (int)(key % valueCache.length);
            if (slot < 0) {
                return null;
            }
            OrdValueEntry entry = valueCache[slot];
            if (entry == null || entry.ord != key) {
                String strval = null;
                try {
                    final BytesRef br = this.sortedValues.lookupOrd((int)key);
                    strval = this.fieldType.indexedToReadable(br, DocValues2.getThreadLocalBuilder()).toString();
                }
                catch (Throwable ex) {
                    DefaultDocValues.logger.error("lookupOrd null", ex);
                }
                entry = new OrdValueEntry(strval, key);
                valueCache[slot] = entry;
            }
            return entry.value;
        }
    }

    /**
     * Uses the same cache scheme as lookupCachedDouble for an integral ordinal. The missing-value
     * sentinel is rejected first and returns null before any slot is computed.
     */
    final String lookupCachedNumber(final Number key, final OrdValueEntry[] valueCache) {
        if (DocValues2.isMissingValue(key)) {
            return null;
        }
        final int keyVal = key.intValue();
        synchronized (this.valueLock) {
            final int slot = keyVal % valueCache.length;
            if (slot < 0) {
                return null;
            }
            OrdValueEntry entry = valueCache[slot];
            if (entry == null || entry.ord != keyVal) {
                String strval = null;
                try {
                    final BytesRef br = this.sortedValues.lookupOrd(keyVal);
                    strval = this.fieldType.indexedToReadable(br, DocValues2.getThreadLocalBuilder()).toString();
                }
                catch (Throwable ex) {
                    DefaultDocValues.logger.error("lookupOrd null", ex);
                }
                entry = new OrdValueEntry(strval, keyVal);
                valueCache[slot] = entry;
            }
            return entry.value;
        }
    }

    /**
     * Like lookupCachedNumber, but returns _default instead of null in three cases: the missing
     * sentinel, a negative slot, or an ordinal whose lookup failed and was cached as null.
     */
    final String lookupCachedOrDefault(final Number key, final String _default, final OrdValueEntry[] valueCache) {
        if (DocValues2.isMissingValue(key)) {
            return _default;
        }
        final int keyVal = key.intValue();
        synchronized (this.valueLock) {
            final int slot = keyVal % valueCache.length;
            if (slot < 0) {
                return _default;
            }
            OrdValueEntry entry = valueCache[slot];
            if (entry == null || entry.ord != keyVal) {
                String strval = null;
                try {
                    final BytesRef br = this.sortedValues.lookupOrd(keyVal);
                    strval = this.fieldType.indexedToReadable(br, DocValues2.getThreadLocalBuilder()).toString();
                }
                catch (Throwable ex) {
                    DefaultDocValues.logger.error("lookupOrd null", ex);
                }
                entry = new OrdValueEntry(strval, keyVal);
                valueCache[slot] = entry;
            }
            return entry.value == null ? _default : entry.value;
        }
    }

    public static void main(final String[] args) {
        final double d = 3.111111111111111;
        System.out.println("" + d);
        System.out.println(String.valueOf(d));
    }

    /**
     * Renders a numeric key as its long value, or _default for the missing sentinel. Fractions are
     * truncated, so 3.9 gives "3".
     */
    public final String longToStringOr(final Number key, final String _default) {
        if (DocValues2.isMissingValue(key)) {
            return _default;
        }
        return String.valueOf(key.longValue());
    }

    /**
     * This and the three converters after it box a key into the type's own wrapper for use as a
     * key object, with null standing for the missing sentinel.
     */
    public final Object getIntObject(final Number key) {
        if (DocValues2.isMissingValue(key)) {
            return null;
        }
        return key.intValue();
    }

    public final Object getLongObject(final Number key) {
        if (DocValues2.isMissingValue(key)) {
            return null;
        }
        return key.longValue();
    }

    public final Object getDoubleObject(final Number key) {
        if (DocValues2.isMissingValue(key)) {
            return null;
        }
        return key.doubleValue();
    }

    public final Object getFloatObject(final Number key) {
        if (DocValues2.isMissingValue(key)) {
            return null;
        }
        return key.floatValue();
    }

    /**
     * The missing sentinel gives _default. Any other number is rendered by Utils.FormatToString.
     */
    public final String formatOrDefault(final Number key, final String _default) {
        if (DocValues2.isMissingValue(key)) {
            return _default;
        }
        return Utils.FormatToString(key);
    }

    /**
     * Each call builds a new accessor through createAccessor.
     */
    @Override
    public ValueAccessor getAccessor() {
        return this.createAccessor();
    }
}
