/*
 * newShard creates each shard under the directory from base(), so the process config is always set
 * before a shard exists.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.schema.IndexSchema;

/**
 * Shared by the storage tests: the process config (a temporary ydb.hdfs.path, set once), a table
 * schema and row counting over searchers.
 */
public class StorageTestSupport {
	/**
	 * The same column list feeds both the create statements of the command tests and schema(), so
	 * tables and test schema agree on name and age.
	 */
	public static final String COLUMNS = "name y_string_id, age y_long_id";
	/**
	 * Stays null until the first base() call; the method is synchronized so concurrent callers
	 * create one directory and initialize the config once.
	 */
	private static File base = null;

	public static synchronized File base() throws Exception {
		if (base == null) {
			base = Files.createTempDirectory("ydbstore").toFile();
			HashMap<String, Object> conf = new HashMap<String, Object>();
			conf.put("ydb.green.mode", "true");
			conf.put("ydb.hdfs.path", base.getAbsolutePath());
			conf.put("ydb.reader.rawdata.hdfs.path", base.getAbsolutePath() + "/rawdata");
			UniqConfig.initByYamlMapConf(conf);
		}
		return base;
	}

	public static File newShard() throws Exception {
		return Files.createTempDirectory(base().toPath(), "shard").toFile();
	}

	public static IndexSchema schema() {
		return IndexSchema.INSTANCEYA100NonCache(COLUMNS);
	}

	public static YdbInputDocument row(String name, long age) {
		YdbInputDocument d = new YdbInputDocument(2);
		d.addField("name", name);
		d.addField("age", age);
		return d;
	}

	public static int count(IndexSearcherRef[] refs, String name) throws Exception {
		int n = 0;
		// Each leaf adds either its live document count (name null) or the count of documents
		// whose name term equals name exactly; with rows a, b and c, name "b" gives 1 and null
		// gives 3.
		for (YdbLeafReader r : YdbLeafReader.ydbReder(refs, "test", false)) {
			if (name == null) {
				n += r.contex.reader().numDocs();
			} else {
				n += new IndexSearcher(r.contex.reader()).count(new TermQuery(new Term("name", name)));
			}
		}
		return n;
	}
}
