package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.CreateSqlValidator;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.HiveMetaHook;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.metadata.DefaultStorageHandler;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.log4j.Logger;

/**
 * The storage handler of the statement the parsers hand to Spark for create/drop/truncate of a ydb
 * table: "CREATE external table if not exists ydb_create(r array<string>) STORED BY
 * '...YDBMapStorageHandler' TBLPROPERTIES("ydb.create.sql"="<url-encoded statement>")". For a create
 * statement its hook writes the table's schema (CreateSqlValidator's XML) to the schema file and
 * makes the table's folder; drop and truncate were done already (Delayer). ydb_create itself is a
 * carrier only: it is removed from the metastore again, so the next statement makes it anew.
 */
public class YDBMapStorageHandler extends DefaultStorageHandler {
	private static Logger LOG = Logger.getLogger("zalsaza.YDBMapStorageHandler");
	public static final String CREATE_SQL = "ydb.create.sql";

	@Override
	public HiveMetaHook getMetaHook() {
		return new HiveMetaHook() {
			@Override
			public void preCreateTable(Table table) throws MetaException {
				String sql = table.getParameters().get(CREATE_SQL);
				try {
					sql = URLDecoder.decode(sql, "utf-8");
					createSchema(sql);
				} catch (Throwable e) {
					LOG.error("create " + sql, e);
					throw new MetaException("ydb create " + e.getMessage());
				}
			}

			@Override
			public void commitCreateTable(Table table) throws MetaException {
				try {
					Hive.get().dropTable(table.getDbName(), table.getTableName(), false, true);
				} catch (Throwable e) {
					LOG.warn("drop carrier " + table.getTableName(), e);
				}
			}

			@Override
			public void rollbackCreateTable(Table table) throws MetaException {
			}

			@Override
			public void preDropTable(Table table) throws MetaException {
			}

			@Override
			public void rollbackDropTable(Table table) throws MetaException {
			}

			@Override
			public void commitDropTable(Table table, boolean deleteData) throws MetaException {
			}
		};
	}

	/** Writes the schema of a "create table name(...)" statement; any other statement is left alone. */
	public static boolean createSchema(String sql) throws Exception {
		Matcher m = Pattern.compile("^\\s*create\\s+table\\s+([A-Za-z0-9_]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(String.valueOf(sql));
		if (!m.find()) {
			LOG.info("not a create statement: " + sql);
			return false;
		}
		String table = m.group(1);
		// the metastore's Hive runs in a class loader of its own, where the config is not loaded yet
		UniqConfig.initByYamlConf();
		StringBuffer xml = new StringBuffer();
		CreateSqlValidator.validate(sql, xml);
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		Path schema = new Path(CachePathResolver.schemaPath(table));
		fs.mkdirs(schema.getParent());
		OutputStream out = fs.create(schema, true);
		try {
			out.write(xml.toString().getBytes("utf-8"));
		} finally {
			out.close();
		}
		fs.mkdirs(new Path(CachePathResolver.tablePath(table)));
		org.apache.solr.schema.IndexSchema.purger();
		LOG.info("created " + table + " schema " + schema);
		return true;
	}
}
