/*
 * Builds the Solr schema pieces for dynamically typed columns and reads existing fields back into
 * that scheme. appendFieldTypes writes the fieldType definitions. appendDynamicFields writes
 * wildcard dynamicField patterns, and appendFieldXml writes one concrete field element; both refer
 * to those types only by name. buildDynamicFieldName goes the other way, turning a live FieldType
 * and SchemaField into a key y_<type>_<flags> built from the same flag letters (i, d, s, m, p) the
 * XML keys use. getColumnType reduces a field type to a column type name, and the small predicates
 * sort fields into text, trie and reserved ones. Every method is static and keeps no state, and
 * the emitted field elements only load in a schema that also holds the types written by
 * appendFieldTypes.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.tokenizer.ChepaiFactory;
import cn.net.zalsaza.ydb.tokenizer.SimpleTextFactory;
import cn.net.zalsaza.ydb.tokenizer.YlikeFactory;

import org.apache.lucene.analysis.cjk.CJKBigramFilterFactory;
import org.apache.lucene.analysis.cjk.CJKWidthFilterFactory;
import org.apache.lucene.analysis.core.LowerCaseFilterFactory;
import org.apache.lucene.analysis.standard.StandardTokenizerFactory;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.schema.StrField;
import org.apache.solr.schema.TextField;
import org.apache.solr.schema.TrieDoubleField;
import org.apache.solr.schema.TrieField;
import org.apache.solr.schema.TrieFloatField;
import org.apache.solr.schema.TrieIntField;
import org.apache.solr.schema.TrieLongField;

/**
 * Holds no fields and no instance methods, so callers use it only through static calls and never
 * need to construct it. The XML writers take the caller's StringBuffer and only append to it, so
 * the caller decides where in a larger schema document each fragment lands and in what order the
 * fragments are joined.
 */
public class SolrSchemaBuilder {
    /**
     * True only when both arguments are present, the field keeps term frequencies and positions,
     * and the type is a TextField. For example, a field of type ydblike, whose type sets
     * omitTermFreqAndPositions to false, gives true. A field of type text, which omits them, gives
     * false, and so does any StrField or TrieField field.
     */
    public static boolean isTextFieldWithFreqs(FieldType type, SchemaField field) {
        // A null type or a null field answers false instead of throwing, so callers can pass the
        // result of a failed schema lookup straight in.
        if (type == null || field == null ) {
            return false;
        }
        // The field flag is checked before the type class. A TextField field that drops
        // frequencies and positions is therefore reported as false, just like a non-text field.
        if (field.omitTermFreqAndPositions()) {
            return false;
        }
        return type instanceof TextField;
    }
    /**
     * Applies exactly the same three tests as isTextFieldWithFreqs and so gives the same answer
     * for every input. It does not read field.indexed(). A TextField field that keeps positions
     * gives true here whatever its indexed flag is.
     */
    public static boolean isTextFieldIndexed(FieldType type, SchemaField field) {
        if (type == null || field == null ) {
            return false;
        }
        if (field.omitTermFreqAndPositions()) {
            return false;
        }
        return type instanceof TextField;
    }
    /**
     * Reports whether a column name is reserved and so should be left out of user-facing column
     * handling. The schema argument is accepted but not read, so the answer depends on the name
     * alone. The name must not be null, because equals and startsWith are called on it directly.
     */
    public static boolean isSystemField(String name,IndexSchema indexSchema){
        // Exact, case-sensitive matches only. A name such as Y_UUID_S or y_uuid_s with surrounding
        // spaces is not caught by these two tests.
        if (name.equals("y_uuid_s")) {
            return true;
        }
        if (name.equals("y_index_s")) {
            return true;
        }
        // The higoempty_ test is a prefix match on the untrimmed name. The star test trims first,
        // so a name of " * " counts as reserved, while a name that merely contains a star, such as
        // a_*, does not.
        if (name.startsWith("higoempty_") || name.trim().equals("*")) {
            return true;
        }
        return false;
    }
    /**
     * True only for a TrieField whose precisionStep is above zero. With the types from
     * appendFieldTypes, tint and mtlong (step 8) and geopoint (step 9) give true. int, long,
     * float, double and their m forms (step 0) give false, as do StrField, TextField and a null
     * type.
     */
    public static boolean hasPrecisionStep(FieldType type) {
        if (type == null) {
            return false;
        }
        // The cast is guarded by instanceof, so a non-trie type reaches the final false instead of
        // failing with a ClassCastException.
        if (type instanceof TrieField) {
            if (((TrieField) type).getPrecisionStep() > 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * Maps the Java class of a field type to a column type name. The four trie number classes
     * become double, float, int and bigint. Every other type, including StrField, every TextField
     * and a null type (instanceof is false for null), becomes string. Because only the class is
     * tested, tint and int both give int, and mtlong and geopoint both give bigint. The field
     * argument and the local prefix do not take part in the result.
     */
    public static String getColumnType(FieldType type, SchemaField field) {        
        String fieldName = "";
        String prefix = "";
        if (type instanceof TrieDoubleField) {
            fieldName = "double";
        } else if (type instanceof TrieFloatField) {
            fieldName = "float";
        } else if (type instanceof TrieIntField) {
            fieldName = "int";
        } else if (type instanceof TrieLongField) {
            // A trie long maps to bigint rather than long, so a 64-bit column is named with the
            // SQL-style integer name, while the other three keep their Java names.
            fieldName = "bigint";
        } else if (type instanceof StrField) {
            fieldName = "string";
        } else if (type instanceof TextField) {
            fieldName = "string";
        } else {
            fieldName = "string";
        }
        return fieldName;
    }

    /**
     * The YMultiValued="true" attribute of a field (Solr's SchemaField is final, so IndexSchemaImpl
     * keeps it in the field's args).
     */
    public static boolean YdbmultiValued(SchemaField field) {
        // Only the exact lowercase text "true" counts. A missing args map or a missing key gives
        // false without throwing: the map is null-checked first, String.valueOf turns a null value
        // into "null", and the constant-side equals never dereferences the value. A Boolean TRUE
        // stored under the key also passes, because String.valueOf renders it as "true".
        return field.getArgs() != null && "true".equals(String.valueOf(field.getArgs().get("YMultiValued")));
    }

    /**
     * Derives a key of the form prefix + type word + "_" + flags from the field's actual settings.
     * Example: a field of type tint (TrieIntField, step 8) that is indexed, has docValues, is not
     * stored, is single-valued and omits positions gets suffix "_id" and prefix "y_t", giving
     * y_tint_id. That is one of the keys appendFieldXml and appendDynamicFields know.
     */
    public static String buildDynamicFieldName(FieldType type, SchemaField field) {
        // Read before any type test, so a null type throws a NullPointerException here. The name
        // is used only for TextField types, the geopoint check and the fallback branch.
        String typeName = type.getTypeName();
        String prefix = "y_";
        // suffix letters: i=indexed, d=docValues, s=stored, m=multiValued, p=positions
        String suffix = "_";
        // The letters are always added in the fixed order i, d, s, m, p. An indexed, stored field
        // with docValues therefore gets "_ids", never "_isd". Any key written elsewhere has to
        // follow the same order for the two sides to meet.
        if (field.indexed()) {
            suffix += "i";
        }
        if (field.hasDocValues()) {
            suffix += "d";
        }
        if (field.stored()) {
            suffix += "s";
        }
        // A multi-valued non-text field always gets m; y_long_idm, for example, comes from a
        // multi-valued mlong field. A multi-valued TextField gets m only when it carries
        // YMultiValued="true". So text fields written by appendFieldXml, which are declared
        // multiValued without that attribute, stay "_is" or "_i", while the y_ydblike_ismp style
        // entries keep their m.
        if (field.multiValued()) {
            if (!(type instanceof TextField)||YdbmultiValued(field)) 
            suffix += "m";
        }
        // p marks a field that keeps term frequencies and positions. A field declared without
        // omitTermFreqAndPositions takes the setting of its type. A charlike field therefore gets
        // p because the charlike type sets it to false, and a string field does not.
        if (!field.omitTermFreqAndPositions()) {
            suffix += "p";
        }

        // Only a TrieField with precisionStep above 0 switches the prefix to "y_t". With the types
        // from appendFieldTypes, that means tint, tlong, tfloat, tdouble and their m forms (step
        // 8). geopoint (step 9) always keeps "y_". int, long, float and double have step 0 and
        // keep "y_".
        if (type instanceof TrieField) {
            if (((TrieField) type).getPrecisionStep() > 0) {
                prefix = "y_t";
            }
        }
        String fieldName = "";
        // The trie subclasses are tested first. Each adds only its own type word, so tint and int
        // share the word int and differ only by the prefix chosen above: y_tint_i versus y_int_i.
        if (type instanceof TrieDoubleField) {
            fieldName = prefix + "double" + suffix;
        } else if (type instanceof TrieFloatField) {
            fieldName = prefix + "float" + suffix;
        } else if (type instanceof TrieIntField) {
            fieldName = prefix + "int" + suffix;
        } else if (type instanceof TrieLongField) {
            // Long types named geopoint get the fixed prefix y_geopoint, so its step 9 never
            // produces y_t. Example: an indexed, docValues, unstored, multi-valued geopoint field
            // that omits positions gives y_geopoint_idm.
            if(typeName.equals("geopoint")){
            	fieldName = "y_geopoint" + suffix;
            }else{
                fieldName = prefix + "long" + suffix;
            }
        } else if (type instanceof StrField) {
            fieldName = prefix + "string" + suffix;
        } else if (type instanceof TextField) {
            // Text types keep their own schema name, unlike the trie and string types. A ydblike
            // field that is indexed and stored and keeps positions gives y_ydblike_isp. If it also
            // carries YMultiValued="true" and is multi-valued, it gives y_ydblike_ismp.
            fieldName = prefix + typeName + suffix;
        } else {
            // Any other type, including a TrieField of a subclass other than the four above, is
            // named "y_" plus its schema type name. The y_t prefix is never used here, even when
            // its precision step is above zero.
            fieldName = "y_" + typeName + suffix;
        }
        return fieldName;
    }
    
    
    /**
     * Looks up a flag key such as y_tint_id and, when it is known, appends one self-closing field
     * element named fieldName to the buffer and returns true. An unknown key appends nothing and
     * returns false, so callers can tell whether the buffer changed. fieldType must not be null,
     * since equals is called on it. fieldName is copied into the attribute as given, and no line
     * break is appended after the element.
     */
    public static boolean appendFieldXml(String fieldName,String fieldType,StringBuffer stringBuffer){
        // Keys without p declare omitTermFreqAndPositions true and multiValued true, because the
        // text type they use omits positions. The letters before p decide the indexed and stored
        // flags: is gives both, i gives indexed only, s gives stored only.
        if (fieldType.equals("y_text_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"text\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_text_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"text\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_text_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"text\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        // The cjk keys map to the textcjk type, whose schema name differs from the key word.
        // buildDynamicFieldName names such a field from the type (y_textcjk_...), so only this
        // table links the cjk word to textcjk.
        if (fieldType.equals("y_cjk_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"textcjk\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        // The d in id turns on docValues and leaves stored off. This is the only combination with
        // docValues for the cjk, ik and simpletext families here; plain is, i and s all have
        // docValues off.
        if (fieldType.equals("y_cjk_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"textcjk\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_cjk_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"textcjk\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_cjk_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"textcjk\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        // The ik keys map to the textik type, whose index and query analyzers differ, as set up in
        // appendFieldTypes. The same three flag patterns as the cjk family are repeated, plus the
        // id form below.
        if (fieldType.equals("y_ik_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"textik\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_ik_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"textik\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_ik_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"textik\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_ik_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"textik\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        // Keys without p use the simpletext type, which omits positions. The y_simpletext_isp, ip
        // and sp keys further down use simpletextposition instead, so the trailing p alone picks a
        // different analyzer type.
        if (fieldType.equals("y_simpletext_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"simpletext\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_simpletext_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"simpletext\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_simpletext_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"simpletext\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_simpletext_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"simpletext\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        // The p keys write neither omitTermFreqAndPositions nor multiValued. The field takes both
        // from the charlike type, which keeps positions and is single-valued. Reading such a field
        // back with buildDynamicFieldName therefore yields the same key, for example
        // y_charlike_isp.
        if (fieldType.equals("y_charlike_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_idp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        
        // The bare name ydblike is accepted as a synonym for y_ydblike_isp. A caller that gives
        // just the type name gets an indexed, stored, positional single-valued field.
        if (fieldType.equals("y_ydblike_isp")||fieldType.equals("ydblike")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydblike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_ydblike_idp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydblike\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_ydblike_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydblike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_ydblike_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydblike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        // Likewise, the bare name ydbtext stands for y_ydbtext_is. Unlike ydblike, the ydbtext
        // keys carry no p and declare omitTermFreqAndPositions true, since the ydbtext type drops
        // positions.
        if (fieldType.equals("y_ydbtext_is")||fieldType.equals("ydbtext")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydbtext\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_ydbtext_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydbtext\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        
        if (fieldType.equals("y_ydbtext_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydbtext\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }
        // A docValues-only text field: not indexed, not stored. It is the only ydbtext form with
        // docValues on.
        if (fieldType.equals("y_ydbtext_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydbtext\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />");
            return true;
        }

        // The ismp, imp and smp keys add YMultiValued="true" next to multiValued="true".
        // YdbmultiValued reads that attribute from the field's args, so buildDynamicFieldName adds
        // m for these text fields. A field written from y_ydblike_ismp therefore reads back as
        // y_ydblike_ismp.
        if (fieldType.equals("y_ydblike_ismp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydblike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  multiValued=\"true\"  YMultiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_ydblike_imp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydblike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" multiValued=\"true\"  YMultiValued=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_ydblike_smp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydblike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" multiValued=\"true\"  YMultiValued=\"true\"  />");
            return true;
        }
        // The ydbtext multi-valued forms follow the same pattern without p. An indexed, stored
        // field written from y_ydbtext_ism reads back as y_ydbtext_ism, because the omitted
        // positions suppress p and the YMultiValued attribute restores m.
        if (fieldType.equals("y_ydbtext_ism")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydbtext\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\"  YMultiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_ydbtext_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydbtext\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" YMultiValued=\"true\" />");
            return true;
        }
        
        if (fieldType.equals("y_ydbtext_sm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ydbtext\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" YMultiValued=\"true\" />");
            return true;
        }

        // Each charlike_<min>_<max> family maps to a type of the same name whose tokenizer uses
        // those token lengths. two_five means minimum 2 and maximum 5. Each family offers only the
        // isp, ip and sp forms, none with docValues.
        if (fieldType.equals("y_charlike_two_five_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_two_five\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_two_five_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_two_five\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_two_five_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_two_five\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        
        if (fieldType.equals("y_charlike_three_five_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_three_five\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_three_five_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_three_five\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_three_five_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_three_five\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        
        if (fieldType.equals("y_charlike_four_five_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_four_five\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_four_five_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_four_five\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_four_five_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_four_five\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        
        // four_four pins both the minimum and maximum token length to 4 in its type. Like the
        // other charlike families it keeps positions and writes no multiValued attribute.
        if (fieldType.equals("y_charlike_four_four_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_four_four\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_four_four_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_four_four\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_four_four_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_four_four\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        
        if (fieldType.equals("y_charlike_three_four_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_three_four\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_three_four_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_three_four\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_three_four_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_three_four\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        
        if (fieldType.equals("y_charlike_two_four_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_two_four\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_two_four_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_two_four\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_charlike_two_four_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike_two_four\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        
        // The wordlike keys write type="charlike", the same type the y_charlike keys use. A field
        // created from one of them therefore has charlike's analysis. buildDynamicFieldName names
        // it y_charlike_..., because text types are named by their schema type.
        if (fieldType.equals("y_wordlike_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_wordlike_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_wordlike_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"charlike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        // The positional simpletext keys use the simpletextposition type and write no
        // omitTermFreqAndPositions attribute, leaving positions on through the type.
        // buildDynamicFieldName names such a field y_simpletextposition_isp, after the type.
        if (fieldType.equals("y_simpletext_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"simpletextposition\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_simpletext_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"simpletextposition\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_simpletext_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"simpletextposition\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        // The positional cjk keys use ptextcjk, which has the same analysis chain as textcjk but
        // keeps frequencies and positions. Like the other p keys they write no multiValued
        // attribute.
        if (fieldType.equals("y_cjk_isp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ptextcjk\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_cjk_ip")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ptextcjk\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        if (fieldType.equals("y_cjk_sp")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"ptextcjk\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />");
            return true;
        }
        // The string family covers every combination of indexed, docValues and stored, except all
        // three off. These keys are single-valued; the multi-valued string forms use mstring and
        // come later.
        if (fieldType.equals("y_string_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_string_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"string\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        // ids sets all three flags. It matches what buildDynamicFieldName gives for an indexed,
        // stored string field with docValues, because the letters come in the order i, d, s.
        if (fieldType.equals("y_string_ids")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"string\" indexed=\"true\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_string_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_string_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"string\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }

        if (fieldType.equals("y_string_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"string\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_string_ds")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"string\" indexed=\"false\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        // The tint family uses precision step 8 in its type, so buildDynamicFieldName gives it the
        // y_t prefix: a TrieIntField field of type tint, indexed and stored, reads back as
        // y_tint_is. The same seven flag forms repeat for tlong, tfloat and tdouble below.
        if (fieldType.equals("y_tint_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tint_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tint\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tint_ids")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tint\" indexed=\"true\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tint_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tint_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tint_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tint\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tint_ds")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tint\" indexed=\"false\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tlong_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tlong_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tlong\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tlong_ids")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tlong\" indexed=\"true\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }

        if (fieldType.equals("y_tlong_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tlong_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tlong_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tlong\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tlong_ds")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tlong\" indexed=\"false\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tfloat\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_ids")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tfloat\" indexed=\"true\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tfloat\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_ds")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tfloat\" indexed=\"false\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tdouble\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_ids")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tdouble\" indexed=\"true\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tdouble\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_ds")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"tdouble\" indexed=\"false\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        // The int, long, float and double families use step-0 types. Fields of these types keep
        // the plain y_ prefix when read back, so y_int_is and y_tint_is stay distinct even though
        // both are TrieIntField fields.
        if (fieldType.equals("y_int_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_int_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"int\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_int_ids")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"int\" indexed=\"true\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_int_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_int_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"int\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_int_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"int\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_int_ds")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"int\" indexed=\"false\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"long\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_ids")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"long\" indexed=\"true\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"long\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"long\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_ds")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"long\" indexed=\"false\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_float_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_float_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"float\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_float_ids")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"float\" indexed=\"true\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_float_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_float_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"float\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_float_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"float\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_float_ds")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"float\" indexed=\"false\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_double_id")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_double_is")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"double\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_double_ids")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"double\" indexed=\"true\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_double_i")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_double_d")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"double\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_double_s")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"double\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_double_ds")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"double\" indexed=\"false\" stored=\"true\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />");
            return true;
        }

        // Multi-valued keys pair the m-prefixed types with multiValued="true". Only idm, im and dm
        // exist for each number and string family, so none of the multi-valued forms are stored.
        // An indexed, docValues multi-valued mtint field reads back as y_tint_idm.
        if (fieldType.equals("y_string_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mstring\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_string_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mstring\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_string_dm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mstring\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tint_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tint_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tint_dm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tlong_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tlong_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tlong_dm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tfloat_dm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_tdouble_dm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mtdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_int_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_int_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_int_dm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_long_dm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        
        if (fieldType.equals("y_float_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_float_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_float_dm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        
        if (fieldType.equals("y_double_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_double_im")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        if (fieldType.equals("y_double_dm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"mdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        // geopoint is offered only as idm: indexed, docValues, unstored, multi-valued. This
        // matches the name buildDynamicFieldName gives such a field, y_geopoint_idm.
        if (fieldType.equals("y_geopoint_idm")) {
            stringBuffer.append("<field name=\"" + fieldName + "\" type=\"geopoint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />");
            return true;
        }
        // Reached when no key matched. The buffer is left exactly as it was passed in.
        return false;
    }
    /**
     * Prints only the dynamic field patterns, separated by CRLF line breaks, to standard output.
     * The field types those patterns name are not printed.
     */
    public static void main(String[] args){
        StringBuffer stringBuffer = new StringBuffer();
        appendDynamicFields(stringBuffer);
        System.out.println(stringBuffer);
    }
    /**
     * Appends one dynamicField element per supported key, each with the pattern "*_" + key. Any
     * field whose name ends with "_y_tint_id", for example price_y_tint_id, takes that entry's
     * type and flags without being declared itself. Each element is followed by CRLF. The flag
     * attributes match those appendFieldXml writes for the same key.
     */
    public static void appendDynamicFields(StringBuffer stringBuffer){
        // Starts the fragment with an empty line, so it begins on a fresh line even when the
        // buffer's existing content does not end with a line break.
        stringBuffer.append("").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_text_is\" type=\"text\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_text_i\" type=\"text\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_text_s\" type=\"text\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        
        stringBuffer.append("<dynamicField name=\"*_y_cjk_is\" type=\"textcjk\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_cjk_i\" type=\"textcjk\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_cjk_s\" type=\"textcjk\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        
        stringBuffer.append("<dynamicField name=\"*_y_ik_is\" type=\"textik\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_ik_i\" type=\"textik\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_ik_s\" type=\"textik\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        
        stringBuffer.append("<dynamicField name=\"*_y_simpletext_is\" type=\"simpletext\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_simpletext_i\" type=\"simpletext\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_simpletext_s\" type=\"simpletext\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        // The charlike, wordlike, simpletext position and positional cjk patterns omit
        // omitTermFreqAndPositions and multiValued and take them from their types. The wordlike
        // patterns point at the charlike type, as the wordlike keys do in appendFieldXml.
        stringBuffer.append("<dynamicField name=\"*_y_charlike_isp\" type=\"charlike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_charlike_ip\" type=\"charlike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_charlike_sp\" type=\"charlike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_wordlike_isp\" type=\"charlike\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_wordlike_ip\" type=\"charlike\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_wordlike_sp\" type=\"charlike\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_simpletext_isp\" type=\"simpletextposition\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_simpletext_ip\" type=\"simpletextposition\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_simpletext_sp\" type=\"simpletextposition\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_cjk_isp\" type=\"ptextcjk\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_cjk_ip\" type=\"ptextcjk\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_cjk_sp\" type=\"ptextcjk\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\"  />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_string_id\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_string_is\" type=\"string\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_string_i\" type=\"string\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_string_d\" type=\"string\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_string_s\" type=\"string\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tint_id\" type=\"tint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tint_is\" type=\"tint\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tint_i\" type=\"tint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tint_d\" type=\"tint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tint_s\" type=\"tint\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tlong_id\" type=\"tlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tlong_is\" type=\"tlong\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tlong_i\" type=\"tlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tlong_d\" type=\"tlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tlong_s\" type=\"tlong\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tfloat_id\" type=\"tfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tfloat_is\" type=\"tfloat\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tfloat_i\" type=\"tfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tfloat_d\" type=\"tfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tfloat_s\" type=\"tfloat\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tdouble_id\" type=\"tdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tdouble_is\" type=\"tdouble\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tdouble_i\" type=\"tdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tdouble_d\" type=\"tdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tdouble_s\" type=\"tdouble\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_int_id\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_int_is\" type=\"int\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_int_i\" type=\"int\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_int_d\" type=\"int\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_int_s\" type=\"int\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_long_id\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_long_is\" type=\"long\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_long_i\" type=\"long\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_long_d\" type=\"long\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_long_s\" type=\"long\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_float_id\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_float_is\" type=\"float\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_float_i\" type=\"float\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_float_d\" type=\"float\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_float_s\" type=\"float\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_double_id\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_double_is\" type=\"double\" indexed=\"true\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_double_i\" type=\"double\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_double_d\" type=\"double\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_double_s\" type=\"double\" indexed=\"false\" stored=\"true\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        
        
        // Multi-valued patterns pair an m-prefixed type with multiValued="true". A field named
        // tags_y_string_im therefore accepts several string values, is indexed and is neither
        // stored nor given docValues.
        stringBuffer.append("<dynamicField name=\"*_y_string_idm\" type=\"mstring\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_string_im\" type=\"mstring\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_string_dm\" type=\"mstring\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tint_idm\" type=\"mtint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tint_im\" type=\"mtint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tint_dm\" type=\"mtint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tlong_idm\" type=\"mtlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tlong_im\" type=\"mtlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tlong_dm\" type=\"mtlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tfloat_idm\" type=\"mtfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tfloat_im\" type=\"mtfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tfloat_dm\" type=\"mtfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tdouble_idm\" type=\"mtdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tdouble_im\" type=\"mtdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_tdouble_dm\" type=\"mtdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_int_idm\" type=\"mint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_int_im\" type=\"mint\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_int_dm\" type=\"mint\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_long_idm\" type=\"mlong\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_long_im\" type=\"mlong\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_long_dm\" type=\"mlong\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_float_idm\" type=\"mfloat\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_float_im\" type=\"mfloat\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_float_dm\" type=\"mfloat\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_double_idm\" type=\"mdouble\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_double_im\" type=\"mdouble\" indexed=\"true\" stored=\"false\" docValues=\"false\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("<dynamicField name=\"*_y_double_dm\" type=\"mdouble\" indexed=\"false\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
        // The last pattern. The geopoint type it names is itself declared multi-valued in
        // appendFieldTypes.
        stringBuffer.append("<dynamicField name=\"*_y_geopoint_idm\" type=\"geopoint\" indexed=\"true\" stored=\"false\" docValues=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  multiValued=\"true\" />").append("\r\n");
    }
    /**
     * Appends the fieldType definitions that every type name used by the field and dynamicField
     * writers refers to, plus chepai, haoma, their position forms, wordlike, ptext and ignored.
     * Indented lines and CRLF line breaks are used throughout. Analyzer class names come from
     * Class.getName on the imported factories, so they follow the classes on the classpath; the
     * textik tokenizer is the one class named by a literal string.
     */
    public static void appendFieldTypes(StringBuffer stringBuffer){
                
        // sortMissingLast places documents without a value after those with one when sorting on a
        // string field. Norms and positions are dropped, since a StrField value is indexed as a
        // single term.
        stringBuffer.append("    <fieldType name=\"string\" class=\"solr.StrField\" sortMissingLast=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        
        stringBuffer.append("").append("\r\n");
        
        stringBuffer.append("    <!-- boolean type: \"true\" or \"false\" -->").append("\r\n");
        // The plain number types use precisionStep 0, so each value is indexed as one term with no
        // extra lower-precision terms. This is why buildDynamicFieldName keeps the y_ prefix for
        // them.
        stringBuffer.append("    <fieldType name=\"int\" class=\"solr.TrieIntField\" precisionStep=\"0\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"float\" class=\"solr.TrieFloatField\" precisionStep=\"0\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"long\" class=\"solr.TrieLongField\" precisionStep=\"0\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"double\" class=\"solr.TrieDoubleField\" precisionStep=\"0\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");

        stringBuffer.append("").append("\r\n");
        // The t types use precisionStep 8, which indexes extra lower-precision terms that speed up
        // range queries at the cost of more terms. hasPrecisionStep returns true for them, and
        // their fields read back with the y_t prefix.
        stringBuffer.append("    <fieldType name=\"tint\" class=\"solr.TrieIntField\" precisionStep=\"8\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"tfloat\" class=\"solr.TrieFloatField\" precisionStep=\"8\" positionIncrementGap=\"0\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"tlong\" class=\"solr.TrieLongField\" precisionStep=\"8\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"tdouble\" class=\"solr.TrieDoubleField\" precisionStep=\"8\" positionIncrementGap=\"0\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("").append("\r\n");
        // The m types repeat the string, plain and t number definitions with multiValued="true" at
        // type level. A field of one of them is multi-valued even when the field element says
        // nothing.
        stringBuffer.append("    <fieldType name=\"mstring\" class=\"solr.StrField\" sortMissingLast=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"mint\" class=\"solr.TrieIntField\" precisionStep=\"0\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"mfloat\" class=\"solr.TrieFloatField\" precisionStep=\"0\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"mlong\" class=\"solr.TrieLongField\" precisionStep=\"0\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"mdouble\" class=\"solr.TrieDoubleField\" precisionStep=\"0\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("").append("\r\n");
        stringBuffer.append("    <fieldType name=\"mtint\" class=\"solr.TrieIntField\" precisionStep=\"8\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"mtfloat\" class=\"solr.TrieFloatField\" precisionStep=\"8\" positionIncrementGap=\"0\" multiValued=\"true\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"mtlong\" class=\"solr.TrieLongField\" precisionStep=\"8\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("    <fieldType name=\"mtdouble\" class=\"solr.TrieDoubleField\" precisionStep=\"8\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        
        // geopoint is a multi-valued TrieLongField with precision step 9. buildDynamicFieldName
        // recognises it by this type name and never gives it the y_t prefix.
        stringBuffer.append("    <fieldType name=\"geopoint\" class=\"solr.TrieLongField\" precisionStep=\"9\" positionIncrementGap=\"0\" multiValued=\"true\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");

        stringBuffer.append("").append("\r\n");
        // textcjk runs the same chain at index and query time: standard tokenizing, CJKWidthFilter
        // to fold full-width and half-width forms, lowercasing, then CJKBigramFilter, which turns
        // runs of CJK characters into overlapping two-character tokens. The positionIncrementGap
        // of 100 separates the values of a multi-valued field, so phrase matches do not run across
        // them.
        stringBuffer.append("\t <fieldType name=\"textcjk\" class=\"solr.TextField\" positionIncrementGap=\"100\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        // getName yields the binary class name, which Solr can load as given. Renaming or moving a
        // factory class changes the emitted XML without any edit here.
        stringBuffer.append("        <tokenizer class=\""+StandardTokenizerFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+CJKWidthFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+LowerCaseFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+CJKBigramFilterFactory.class.getName()+"\"    />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer class=\""+StandardTokenizerFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+CJKWidthFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+LowerCaseFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+CJKBigramFilterFactory.class.getName()+"\"    />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // chepai and haoma share one tokenizer factory and differ only in minTokenLength, 2
        // against 3, with the maximum at 5 for both. In every ChepaiFactory and SimpleTextFactory
        // type here, the index analyzer passes isforsearch="false" and the query analyzer passes
        // "true", keeping the two sides otherwise identical.
        stringBuffer.append("\t <fieldType name=\"chepai\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // haoma is the three-to-five length variant of chepai and, like it, omits frequencies and
        // positions, so it cannot serve phrase or position-based queries.
        stringBuffer.append("\t <fieldType name=\"haoma\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // simpletext uses SimpleTextFactory with token lengths 1 to 3 and omits positions. The
        // y_simpletext keys without p use it.
        stringBuffer.append("\t <fieldType name=\"simpletext\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+SimpleTextFactory.class.getName()+"\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+SimpleTextFactory.class.getName()+"\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // The position types repeat chepai, haoma and simpletext with omitTermFreqAndPositions and
        // omitPositions both false. Fields of them get the p flag from buildDynamicFieldName.
        stringBuffer.append("\t <fieldType name=\"chepaiposition\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        stringBuffer.append("\t <fieldType name=\"haomaposition\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        stringBuffer.append("\t <fieldType name=\"simpletextposition\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+SimpleTextFactory.class.getName()+"\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+SimpleTextFactory.class.getName()+"\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        
        stringBuffer.append("\t").append("\r\n");
        // ydblike and ydbtext share YlikeFactory with TokenLength 4. ydblike keeps positions, so
        // its fields read back with p. ydbtext drops them, so its fields do not.
        stringBuffer.append("\t <fieldType name=\"ydblike\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+YlikeFactory.class.getName()+"\"   TokenLength=\"4\"   isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+YlikeFactory.class.getName()+"\"   TokenLength=\"4\"    isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");

        stringBuffer.append("\t").append("\r\n");
        // The ydbtext tokenizer settings match ydblike's exactly. Only the position flags on the
        // type differ, which is why the y_ydbtext keys carry no p.
        stringBuffer.append("\t <fieldType name=\"ydbtext\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+YlikeFactory.class.getName()+"\" TokenLength=\"4\"   isforsearch=\"false\"    />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+YlikeFactory.class.getName()+"\" TokenLength=\"4\"    isforsearch=\"true\"    />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // charlike adds ismaketag="true" to the ChepaiFactory tokenizer with token lengths 1 to 5
        // and keeps positions. It is the type behind both the y_charlike and the y_wordlike keys.
        stringBuffer.append("\t <fieldType name=\"charlike\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"1\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"1\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // The charlike_<min>_<max> types change only minTokenLength and maxTokenLength.
        // charlike_two_five uses 2 to 5; charlike_three_four further down uses 3 to 4. All keep
        // frequencies and positions.
        stringBuffer.append("\t <fieldType name=\"charlike_two_five\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"2\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        stringBuffer.append("\t <fieldType name=\"charlike_three_five\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"3\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        stringBuffer.append("\t <fieldType name=\"charlike_four_five\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"4\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"5\" minTokenLength=\"4\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // charlike_four_four sets both lengths to 4, and charlike_two_four uses 2 to 4. The type
        // names follow the min_max order used in the appendFieldXml keys.
        stringBuffer.append("\t <fieldType name=\"charlike_four_four\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"4\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"4\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        stringBuffer.append("\t <fieldType name=\"charlike_two_four\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"2\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"2\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        stringBuffer.append("\t <fieldType name=\"charlike_three_four\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\">").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"3\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+ChepaiFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"4\" minTokenLength=\"3\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // wordlike pairs SimpleTextFactory with ismaketag="true" and token lengths 1 to 3. None of
        // the field or dynamicField writers names this type; their wordlike entries point to
        // charlike.
        stringBuffer.append("\t <fieldType name=\"wordlike\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer  class=\""+SimpleTextFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"false\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\""+SimpleTextFactory.class.getName()+"\" ismaketag=\"true\" maxTokenLength=\"3\" minTokenLength=\"1\"  isforsearch=\"true\"   />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // textik uses a different useSmart setting on each side: false when indexing and true when
        // querying. The class is given as a literal string rather than through an import, so it is
        // resolved only when Solr loads the schema.
        stringBuffer.append("\t <fieldType name=\"textik\" class=\"solr.TextField\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer class=\"org.wltea.analyzer.lucene.IKTokenizerFactory\" useSmart=\"false\" />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer  class=\"org.wltea.analyzer.lucene.IKTokenizerFactory\" useSmart=\"true\" />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        // ptextcjk repeats textcjk's index and query chains but keeps frequencies and positions.
        // It is the type behind the y_cjk keys that end in p.
        stringBuffer.append("\t <fieldType name=\"ptextcjk\" class=\"solr.TextField\" positionIncrementGap=\"100\" omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer class=\""+StandardTokenizerFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+CJKWidthFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+LowerCaseFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+CJKBigramFilterFactory.class.getName()+"\"    />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer class=\""+StandardTokenizerFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+CJKWidthFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+LowerCaseFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+CJKBigramFilterFactory.class.getName()+"\"    />").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        // text uses standard tokenizing plus lowercasing with positions omitted. It is the type
        // behind the y_text keys. ptext below is the same chain with positions kept.
        stringBuffer.append("\t <fieldType name=\"text\" class=\"solr.TextField\" positionIncrementGap=\"100\"  omitNorms=\"true\" omitTermFreqAndPositions=\"true\"  >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer class=\""+StandardTokenizerFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+LowerCaseFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer class=\""+StandardTokenizerFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+LowerCaseFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        stringBuffer.append("\t <fieldType name=\"ptext\" class=\"solr.TextField\" positionIncrementGap=\"100\" omitNorms=\"true\" omitTermFreqAndPositions=\"false\"  omitPositions=\"false\" >").append("\r\n");
        stringBuffer.append("      <analyzer type=\"index\">").append("\r\n");
        stringBuffer.append("        <tokenizer class=\""+StandardTokenizerFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+LowerCaseFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("      <analyzer type=\"query\">").append("\r\n");        
        stringBuffer.append("        <tokenizer class=\""+StandardTokenizerFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("        <filter class=\""+LowerCaseFilterFactory.class.getName()+"\"/>").append("\r\n");
        stringBuffer.append("      </analyzer>").append("\r\n");
        stringBuffer.append("    </fieldType>").append("\r\n");
        stringBuffer.append("\t").append("\r\n");
        stringBuffer.append("").append("\r\n");
        stringBuffer.append("").append("\r\n");
        // ignored is neither indexed nor stored and accepts many values. A field of this type
        // takes input without keeping any of it.
        stringBuffer.append("    <fieldType name=\"ignored\" stored=\"false\" indexed=\"false\" multiValued=\"true\" class=\"solr.StrField\" omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
        stringBuffer.append("     ").append("\r\n");
    }
    
}
