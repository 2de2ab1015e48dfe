/*
 * A Runnable that fills a describe result. It loads the IndexSchema for the table's cache path and
 * adds one row per schema field. It then adds three fixed rows that name the partition column
 * ydbpartion, keyed by the three column names describeTable declared.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.Adapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

final class PartitionRowsLoader
  implements Runnable
{
  final String tableName;
  final Adapter.MdrillInfo info;

  PartitionRowsLoader(String tableName, Adapter.MdrillInfo info)
  {
    this.tableName = tableName;
    this.info = info;
  }

  @Override
  public void run()
  {
    try {
      TableInfo cachepath = CachePathResolver.resolve(tableName, "");
      IndexSchema schema = IndexSchema.INSTANCE(cachepath);
      ArrayList fields = schema.getFieldNamelist();
      if (fields != null) {
        // Fields are listed in schema order up to ydb_parse_end; that name and every field after
        // it are left out.
        for (String f : (ArrayList<String>) fields) {
          if (f.equals("ydb_parse_end"))
          {
            break;
          }
          FieldType sf = schema.getFieldTypeNoEx(f);

          SchemaField sof = schema.getFieldOrNull(f);

          HashMap values = new HashMap();
          values.put("col_name", f);

          // If either lookup returns null, both data_type and comment read "unknow".
          if ((sf != null) && (sof != null)) {
            values.put("data_type", SolrSchemaBuilder.getColumnType(sf, sof));
            values.put("comment", SolrSchemaBuilder.buildDynamicFieldName(sf, sof));
          }
          else {
            values.put("data_type", "unknow");
            values.put("comment", "unknow");
          }

          this.info.rows.add(values);
        }
      }

      // These rows are added even when the field list is null.
      HashMap t1 = new HashMap();
      t1.put("col_name", "# Partition Information");
      t1.put("data_type", "");
      t1.put("comment", "");

      this.info.rows.add(t1);

      HashMap t2 = new HashMap();
      t2.put("col_name", "# col_name");
      t2.put("data_type", "data_type");
      t2.put("comment", "comment");

      this.info.rows.add(t2);

      HashMap t3 = new HashMap();
      t3.put("col_name", "ydbpartion");
      t3.put("data_type", "string");
      t3.put("comment", "string");

      this.info.rows.add(t3);
    }
    catch (Throwable e)
    {
      // Errors are only logged. info.rows keeps whatever rows were added before the failure, and
      // the partition rows may then be missing.
      DescParser.log.error("show partions ", e);
    }
  }
}
