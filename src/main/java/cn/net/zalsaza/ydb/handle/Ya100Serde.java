/*
 * Hive SerDe whose rows are lists of primitive columns. initialize reads the "columns" and
 * "columns.types" table properties and gives each column an inspector. The shared Ya100 inspectors
 * handle string, byte and short columns, and Hive's Java primitive inspectors handle every other
 * primitive type. deserialize exposes the column values of a Ya100WriteableObject as a list, and
 * serialize turns each field of a struct row into its string form. initialize must run first,
 * because it sizes the buffer and creates the writable that serialize fills and returns on every
 * call.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.valmedor.DocValues2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector.PrimitiveCategory;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.Writable;

public class Ya100Serde extends AbstractSerDe {
    /**
     * Single shared inspector instances, handed to every table that has a column of the matching
     * category.
     */
    public static final Ya100StringInspector StringInspector = new Ya100StringInspector();
    public static final Ya100ByteObjectInspector ByteInspector = new Ya100ByteObjectInspector();
    public static final Ya100ShortObjectInspector ShortInspector = new Ya100ShortObjectInspector();

    public static final Log LOG = LogFactory.getLog("zalsaza.RegexSerDe");

    /**
     * Count of names in the comma-separated "columns" property; serialize writes exactly this many
     * fields.
     */
    int numColumns;

    ObjectInspector rowOI;
    List<Object> row;
    List<TypeInfo> columnTypes;
    /**
     * Primitive category of each column, in the same order as columnTypes.
     */
    List<PrimitiveCategory> columnCATEGORY;

    /**
     * Reused for every row: serialize overwrites each slot with a string or null, and output wraps
     * this same array, so a returned writable changes on the next serialize call.
     */
    Object[] outputFields;

    Ya100WriteableObject output;

    @Override
    public void initialize(Configuration conf, Properties tbl)
            throws SerDeException {
        // We can get the table definition from tbl.

        // Read the configuration parameters
        String columnNameProperty = tbl.getProperty("columns");
        String columnTypeProperty = tbl.getProperty("columns.types");

        List<String> columnNames = Arrays.asList(columnNameProperty.split(","));
        columnTypes = TypeInfoUtils.getTypeInfosFromTypeString(columnTypeProperty);

        // Java only checks this when assertions are enabled; otherwise a length mismatch shows up
        // later as an index error or a struct with mismatched names.
        assert (columnNames.size() == columnTypes.size());
        numColumns = columnNames.size();

        // All columns have to be primitive.
        List<ObjectInspector> columnOIs = new ArrayList<ObjectInspector>(columnNames.size());
        // Any non-primitive column (list, map, struct, union) makes initialize throw, with the
        // column's index, name and type in the message.
        for (int c = 0; c < numColumns; c++) {
            if (columnTypes.get(c) instanceof PrimitiveTypeInfo) {
                PrimitiveTypeInfo col = (PrimitiveTypeInfo) columnTypes.get(c);
                PrimitiveCategory pc = col.getPrimitiveCategory();
                if (PrimitiveCategory.STRING.equals(pc)) {
                    columnOIs.add(StringInspector);
                } else if (PrimitiveCategory.BYTE.equals(pc)) {
                    columnOIs.add(ByteInspector);
                } else if (PrimitiveCategory.SHORT.equals(pc)) {
                    columnOIs.add(ShortInspector);
                } else {
                    columnOIs.add(PrimitiveObjectInspectorFactory
                            .getPrimitiveJavaObjectInspector(col));
                }
            } else {
                throw new SerDeException(getClass().getName() + " doesn't allow column [" + c
                        + "] named " + columnNames.get(c) + " with type " + columnTypes.get(c));
            }
        }
        List<PrimitiveCategory> cs = new ArrayList<>(columnNames.size());
        for (int c = 0; c < numColumns; c++) {
            // This cast cannot throw, because the loop above already rejected any non-primitive
            // column type.
            PrimitiveTypeInfo col = (PrimitiveTypeInfo) columnTypes.get(c);
            PrimitiveCategory pc = col.getPrimitiveCategory();
            cs.add(pc);
        }
        columnCATEGORY = cs;

        // StandardStruct uses ArrayList to store the row.
        rowOI = ObjectInspectorFactory.getStandardStructObjectInspector(columnNames, columnOIs);

        // Constructing the row object, etc, which will be reused for all rows.
        row = new ArrayList<Object>(numColumns);
        // Pre-filled with nulls so the list already has numColumns slots.
        for (int c = 0; c < numColumns; c++) {
            row.add(null);
        }
        outputFields = new Object[numColumns];
        output = new Ya100WriteableObject(outputFields);
    }

    @Override
    public ObjectInspector getObjectInspector()  {
        return rowOI;
    }

    @Override
    public Class<? extends Writable> getSerializedClass() {
        return Ya100WriteableObject.class;
    }

    /**
     * True when DocValues2.isNullOrMissing reports the string as null or missing.
     */
    public final boolean checkNull(String s) {
        if (DocValues2.isNullOrMissing(s)) {
            return true;
        }
        return false;
    }

    @Override
    public Object deserialize(Writable blob) throws SerDeException {
        // Hands back the blob's column values wrapped as a list, without converting any of them.
        return Arrays.asList(((Ya100WriteableObject) blob).getCols());
    }

    @Override
    public Writable serialize(Object row, ObjectInspector objInspector)
            {
        // Fields are taken by position, so the row's struct must have at least numColumns fields
        // and each must have a primitive inspector; otherwise a cast or index error is thrown.
        StructObjectInspector soi = (StructObjectInspector) objInspector;
        List<? extends StructField> fields = soi.getAllStructFieldRefs();
        for (int i = 0; i < numColumns; i++) {
            Object colobj = soi.getStructFieldData(row, fields.get(i));
            String colstr;
            Object ins = ((PrimitiveObjectInspector) fields.get(i).getFieldObjectInspector())
                    .getPrimitiveJavaObject(colobj);
            // Non-null values become their String.valueOf text, so an Integer 42 becomes "42". A
            // null value stays null rather than becoming the text "null".
            if (ins != null) {
                colstr = String.valueOf(ins);
            } else {
                colstr = null;
            }
            outputFields[i] = colstr;
        }
        return output;
    }

    @Override
    public SerDeStats getSerDeStats() {
        // no support for statistics
        return null;
    }
}
