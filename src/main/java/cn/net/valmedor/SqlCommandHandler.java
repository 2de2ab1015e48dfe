/*
 * Runs one maintenance command on every shard of the listed partitions, on a fixed pool that is
 * created on first use. run picks the command and builds one callable per partition and worker id,
 * each with its own reader-pause signal. It submits them all and only then waits on each future in
 * turn. Each callable gets this handler, so callables can reach params, schema, cache and
 * flushContext.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a SQL command (a request with ydb.sql.command=true) on every local shard of the table's
 * partitions (ydb.tablename, ydb.partions). The command is the first of these params that is
 * true: ydb.delete.query (the filters of the request select the rows), ydb.truncate
 * (ydb.truncate.clear.segments, default true), ydb.sync (ydb.sync.forceload, ydb.sync.reopen),
 * ydb.sync.ram, ydb.commit.job. The readers of the importers pause while it runs.
 */
public class SqlCommandHandler {
	public static Logger logger = LoggerFactory.getLogger("zalsaza.SqlCommandHandler");

	private static AutoShutdownPool POOL = null;

	/**
	 * Synchronized so that concurrent first calls create only one pool. Its size comes from the
	 * configuration when it is first created.
	 */
	private static synchronized AutoShutdownPool pool() {
		if (POOL == null) {
			POOL = NamedThreadPool.createWithName_PoolFix(UniqConfig.INSTANCE().threadpools_sqlcommand(), "SqlCommandHandler");
		}
		return POOL;
	}

	final SolrParams params;
	final IndexSchema schema;
	final SolrCoreCache cache;

	SqlCommandHandler(SolrParams params, IndexSchema schema, SolrCoreCache cache) {
		this.params = params;
		this.schema = schema;
		this.cache = cache;
	}

	/**
	 * Earlier names take priority. For example, with ydb.truncate=true and ydb.sync=true the
	 * result is "ydb.truncate".
	 */
	static String command(SolrParams params) {
		for (String c : new String[] { "ydb.delete.query", "ydb.truncate", "ydb.sync", "ydb.sync.ram", "ydb.commit.job" }) {
			if (params.getBool(c, false)) {
				return c;
			}
		}
		return null;
	}

	public static HashMap<String, Object> handle(SolrParams params) throws Exception {
		String table = params.get("ydb.tablename");
		String[] partitions = YdbUniqPartions.getPartions(params);
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(table, partitions));
		return new SqlCommandHandler(params, schema, SolrCoreCache.INSTANCE()).run(table, partitions);
	}

	HashMap<String, Object> run(String table, String[] partitions) throws Exception {
		String command = command(params);
		HashMap<String, Object> rtn = new HashMap<String, Object>();
		rtn.put("command", command);
		// Without a command nothing is paused or submitted, and the answer has shards 0.
		if (command == null) {
			logger.info("no sql command " + params);
			rtn.put("shards", 0);
			return rtn;
		}
		YdbTimeoutSubmitService<Object> service = new YdbTimeoutSubmitService<Object>(pool());
		List<Future<Object>> futures = new ArrayList<Future<Object>>();
		// Every listed partition is used as given, with no partition check like the one in the
		// select path.
		for (String partition : partitions) {
			for (Integer shard : WorkerRegistry.getWorkerIds()) {
				String indexName = PartitionPath.shardPath(table, partition, shard);
				String partitionKey = String.valueOf(shard);
				// Each shard gets its own pause signal, named after the command and index, and
				// passed to its callable.
				ReaderPauseSignal.SetPauseForSqlCommand pause = ReaderPauseSignal.pauseForSqlCommand(command + "@" + indexName);
				Callable<Object> task;
				if (command.equals("ydb.delete.query")) {
					task = new DeleteQueryCallable(this, indexName, partitionKey, pause);
				} else if (command.equals("ydb.truncate")) {
					task = new TruncateCallable(this, indexName, params.getBool("ydb.truncate.clear.segments", true), pause);
				} else if (command.equals("ydb.sync")) {
					task = new SyncCallable(this, indexName, partitionKey, params.get("ydb.sync.forceload", "false"), params.get("ydb.sync.reopen", "true"), pause);
				} else if (command.equals("ydb.sync.ram")) {
					task = new SyncRamCallable(this, indexName, partitionKey, pause);
				} else {
					task = new CommitJobCallable(this, indexName, partitionKey, pause);
				}
				// Each task is limited by the sqlCommendWait timeout from the configuration.
				futures.add(service.submitydb("sqlcommand " + command + "@" + indexName, UniqConfig.INSTANCE().sqlCommendWait(), task));
			}
		}
		for (Future<Object> f : futures) {
			// Futures are awaited in submission order. The first failure throws from here, while
			// the rest are not awaited but stay submitted.
			f.get();
		}
		// The shard count is partitions times worker ids. For example, 2 partitions and 3 workers
		// give shards 6.
		rtn.put("shards", futures.size());
		logger.info("sql command " + command + " " + table + " shards:" + futures.size());
		return rtn;
	}

	/**
	 * Drops what was kept for a segment that a commit replaced.
	 */
	void flushContext(LeafReaderContext context) {
		YdbLeafReader.clearFieldCache(context);
	}
}
