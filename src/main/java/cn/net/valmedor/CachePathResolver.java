package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import org.apache.hadoop.fs.Path;

/**
 * Where a table's schema file is: UniqConfig.SchemaBasePath()/table/schema.xml, one file for all
 * partitions of the table. While a schema file is being replaced its previous copy sits beside
 * it (resolve(Path)).
 */
public class CachePathResolver {

	public static String schemaPath(String table) {
		return UniqConfig.INSTANCE().SchemaBasePath() + "/" + table + "/schema.xml";
	}

	/** The table's index folder (PartitionPath.tablePath); Hive sees it as the table location. */
	public static String tablePath(String table) {
		return PartitionPath.tablePath(table);
	}

	public static String getTableLocation(String table) {
		return tablePath(table);
	}

	/** The partitions do not change the lookup: a table has one schema file. */
	public static TableInfo createTableInfo(String table, String[] partitions) {
		return new TableInfo(table, new String[] { schemaPath(table) });
	}

	public static TableInfo resolve(String table) {
		return createTableInfo(table, new String[0]);
	}

	public static TableInfo resolve(String table, String[] partitions) {
		return createTableInfo(table, partitions);
	}

	public static TableInfo resolve(String table, String partition) {
		return createTableInfo(table, new String[] { partition });
	}

	public static TableInfo resolvePath(String table, String partition) {
		return resolve(table, partition);
	}

	/** The previous copy of a schema file, kept while the file is rewritten. */
	public static Path resolve(Path schemaFile) {
		return new Path(schemaFile.getParent(), schemaFile.getName() + ".last");
	}
}
