/*
 * Hive metastore store that shows cached partitions as synthetic external tables in the default
 * database and merges them with real metastore results. A database name counts as default when it
 * is null, blank or "default" in any case. getTable and getTableObjectsByName build each synthetic
 * Table from the partition's index schema, with one string partition key and
 * YdbMapHiveTableInputFormat as its input format. getTables adds cached names that match the
 * pattern, and every other request falls through to ObjectStore.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.CacheExistenceChecker;
import cn.net.valmedor.PartitionStatReader;
import cn.net.valmedor.SolrSchemaBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.hive.metastore.ObjectStore;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Order;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.log4j.Logger;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

public class YdbRawStore extends ObjectStore {
	public static final Logger LOG = Logger.getLogger("zalsaza.YdbRawStore");

	@Override
	public List<String> getDatabases(String pattern) {
		LOG.info("getDatabases " + pattern);
		// If the superclass throws, the error is logged and passed on to the caller.
		List<String> ret = null;
		try {
			ret = super.getDatabases(pattern);
		} catch (Throwable ex) {
			LOG.error("super.getDatabases", ex);
			// Unlike getTables and getTableObjectsByName, a failure here is not swallowed but
			// rethrown, wrapped in RuntimeException.
			throw new RuntimeException(ex);
		}
		return ret;
	}

	/**
	 * The check trims and ignores case, so " Default " and "" both count as default, and null does
	 * too.
	 */
	public boolean isdefaultdb(String dbName) {
		if (null == dbName) {
			return true;
		}
		if (dbName.trim().isEmpty()) {
			return true;
		}
		if (dbName.trim().toLowerCase().equals("default")) {
			return true;
		}
		return false;
	}

	@Override
	public Table getTable(String dbName, String tableName) throws MetaException {
		// Both conditions are required: a cached table asked for under any other database still
		// goes to the metastore.
		if (this.isdefaultdb(dbName)
				&& CacheExistenceChecker.isPartitionCached(tableName)) {
			// Creation and last-access times are the current time in whole seconds, truncated to
			// int.
			int tt = (int) (MillisecondClock.CLOCK.now() / 1000);
			String tableType = TableType.EXTERNAL_TABLE.toString();
			ArrayList<FieldSchema> fields = new ArrayList<FieldSchema>();
			try {
				// Schema errors are caught below, so a table is still returned, with whatever
				// columns were collected before the failure, possibly none.
				IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver
						.resolvePath(tableName, ""));
				ArrayList<String> fieldNamelist = schema.getFieldNamelist();
				if (fieldNamelist != null) {
					for (String name : fieldNamelist) {
						// The marker field and every field after it in the list are left out of
						// the columns.
						if (name.equals("ydb_parse_end")) {
							break;
						}
						FieldType fieldType = schema.getFieldTypeNoEx(name);
						SchemaField field = schema.getFieldOrNull(name);
						// Fields whose type or definition cannot be resolved are skipped without
						// logging.
						if (fieldType != null && field != null) {
							fieldType.getTypeName();
							// Hive's FieldSchema takes name, type and comment, so the dynamic
							// field name is stored as the column comment.
							FieldSchema f = new FieldSchema(
									name,
									SolrSchemaBuilder.getColumnType(fieldType,
											field),
									SolrSchemaBuilder.buildDynamicFieldName(
											fieldType, field));
							fields.add(f);
						}
					}
				}
			} catch (Throwable e) {
				LOG.error("INSTANCE", e);
			}
			ArrayList<FieldSchema> partitionKeys = new ArrayList<FieldSchema>();
			partitionKeys.add(new FieldSchema("ydbpartion", "string", "nothging"));
			// Arguments in order: columns, location, input and output format classes, compressed
			// set to true, zero buckets, a SerDe named after the table, no bucket or sort columns,
			// no parameters.
			StorageDescriptor sd = new StorageDescriptor(fields,
					CachePathResolver.getTableLocation(tableName),
					YdbMapHiveTableInputFormat.class.getName(),
					HiveOutputFormatNotSupport.class.getName(), true, 0,
					new SerDeInfo(tableName, null, new HashMap<String, String>()),
					new ArrayList<String>(), new ArrayList<Order>(),
					new HashMap<String, String>());
			// Owner is "hdfs" and retention is Integer.MAX_VALUE; dbName is passed through as
			// given, so it may be null or blank.
			Table t = new Table(tableName, dbName, "hdfs", tt, tt, Integer.MAX_VALUE,
					sd, partitionKeys, new HashMap<String, String>(), "", "",
					tableType);
			return t;
		} else {
			return super.getTable(dbName, tableName);
		}
	}

	@Override
	public List<Table> getTableObjectsByName(String dbname,
			List<String> tableNames) {
		LOG.info("getTableObjectsByName " + dbname + "," + tableNames);
		// Synthetic tables come first in the result, then whatever the superclass returns for the
		// remaining names.
		List<Table> ret = new ArrayList<Table>();
		List<String> remainTableNames = new ArrayList<String>();
		if (this.isdefaultdb(dbname)) {
			for (String tableName : tableNames) {
				// Uncached names are collected and resolved by the superclass after this loop.
				if (!CacheExistenceChecker.isPartitionCached(tableName)) {
					remainTableNames.add(tableName);
					continue;
				}
				// Each table reads the clock on its own, so tables in one call can differ by a
				// second.
				int tt = (int) (MillisecondClock.CLOCK.now() / 1000);
				String tableType = TableType.EXTERNAL_TABLE.toString();
				ArrayList<FieldSchema> fields = new ArrayList<FieldSchema>();
				try {
					IndexSchema schema = IndexSchema
							.INSTANCE(CachePathResolver.resolvePath(tableName, ""));
					ArrayList<String> fieldNamelist = schema.getFieldNamelist();
					if (fieldNamelist != null) {
						for (String name : fieldNamelist) {
							if (name.equals("ydb_parse_end")) {
								break;
							}
							FieldType fieldType = schema.getFieldTypeNoEx(name);
							SchemaField field = schema.getFieldOrNull(name);
							if (fieldType != null && field != null) {
								fieldType.getTypeName();
								FieldSchema f = new FieldSchema(
										name,
										SolrSchemaBuilder.getColumnType(fieldType,
												field),
										SolrSchemaBuilder.buildDynamicFieldName(
												fieldType, field));
								fields.add(f);
							}
						}
					}
				} catch (Throwable e) {
					LOG.error("INSTANCE", e);
				}
				ArrayList<FieldSchema> partitionKeys = new ArrayList<FieldSchema>();
				partitionKeys.add(new FieldSchema("ydbpartion", "string", "nothging"));
				StorageDescriptor sd = new StorageDescriptor(fields,
						CachePathResolver.getTableLocation(tableName),
						YdbMapHiveTableInputFormat.class.getName(),
						HiveOutputFormatNotSupport.class.getName(), true, 0,
						new SerDeInfo(tableName, null,
								new HashMap<String, String>()),
						new ArrayList<String>(), new ArrayList<Order>(),
						new HashMap<String, String>());
				Table t = new Table(tableName, dbname, "hdfs", tt, tt, Integer.MAX_VALUE,
						sd, partitionKeys, new HashMap<String, String>(), "", "",
						tableType);
				ret.add(t);
			}
		} else {
			// For a non-default database every name is left to the superclass.
			remainTableNames.addAll(tableNames);
		}
		List<Table> superRet = null;
		try {
			// A superclass failure is logged and swallowed, so the caller still gets the synthetic
			// tables.
			superRet = super.getTableObjectsByName(dbname, remainTableNames);
		} catch (Throwable ex) {
			LOG.error("super.getTableObjectsByName", ex);
		}
		if (superRet != null)
			ret.addAll(superRet);
		return ret;
	}

	public boolean isMatchCheck(String name, String pattern) {
		// The pattern is split on '|', each '*' becomes '.*' and each part is matched
		// case-insensitively against the whole name; e.g. "user*|Log" matches "USER_A" and "log"
		// but not "mylog". Other regex characters keep their meaning, so '.' matches any
		// character.
		String subPattern[] = pattern.trim().split("\\|");
		for (String p : subPattern) {
			if (name.matches("(?i)" + p.replaceAll("\\*", ".*"))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<String> getTables(String dbName, String pattern) {
		LOG.info("getTables " + dbName + "_" + pattern);
		List<String> ret = null;
		try {
			// A superclass failure is logged and the method continues with an empty list.
			ret = super.getTables(dbName, pattern);
		} catch (Throwable ex) {
			LOG.error("super.getTables", ex);
		}
		if (ret == null) {
			ret = new ArrayList<String>(8);
		}
		// Names already returned by the metastore are not added again; cached names are appended
		// after the metastore names.
		HashSet<String> chs = new HashSet<String>(ret);
		try {
			if (this.isdefaultdb(dbName)) {
				// A failure while listing or matching is logged, and any names added before it
				// stay in the result.
				for (String name : PartitionStatReader.listTableNames()) {
					if (isMatchCheck(name, pattern) && !chs.contains(name)) {
						ret.add(name);
					}
				}
			}
		} catch (Throwable ex) {
			LOG.error("getTables", ex);
		}
		return ret;
	}

}
