/*
 * Gives the shards of this process to callers through one shared instance, forwarding every open
 * and close to a SolrCoreCacheDirectory and counting the requests on the way. Search requests go
 * through the same writer lookup as realtime ones, opened read-only, and the searchers come from
 * that writer session.
 */
package org.apache.solr.core;

import cn.net.valmedor.IndexSearcherRef;
import cn.net.valmedor.SchemaWriterSession;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.core.SolrCoreCacheDirectory.RequestSchema;
import org.apache.solr.schema.IndexSchema;

/**
 * Entry to the shards of this process: the live writer of a shard (getRealTime) and its searchers
 * (getIndexSearch).
 */
public class SolrCoreCache {
	/**
	 * Created on the first INSTANCE() call; each call takes LOCK, even after creation.
	 */
	private static SolrCoreCache instance = null;
	private static final Object LOCK = new Object();

	public static SolrCoreCache INSTANCE() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new SolrCoreCache();
			}
			return instance;
		}
	}

	private final SolrCoreCacheDirectory directory = new SolrCoreCacheDirectory();
	/**
	 * Counters only grow; getStat reads the three without a common lock, so the triple can mix
	 * moments.
	 */
	private final AtomicInteger realtimeRequests = new AtomicInteger(0);
	private final AtomicInteger searchRequests = new AtomicInteger(0);
	private final AtomicInteger emptySearches = new AtomicInteger(0);

	/**
	 * Wraps the schema so the directory calls get() only when it has to open the shard.
	 */
	public SchemaWriterSession getRealTime(String path, final IndexSchema schema, OPENTYPE type) {
		return getRealTime(path, new RequestSchema() {
			@Override
			public IndexSchema get() {
				return schema;
			}
		}, type);
	}

	/**
	 * Counts every lookup, including those made on behalf of getIndexSearch.
	 */
	public SchemaWriterSession getRealTime(String path, RequestSchema schema, OPENTYPE type) {
		realtimeRequests.incrementAndGet();
		return directory.get(path, schema, type);
	}

	/**
	 * The searchers of the shard at path, none when it does not exist. With refresh each shows
	 * the latest commit.
	 */
	public IndexSearcherRef[] getIndexSearch(String path, IndexSchema schema, boolean refresh) {
		searchRequests.incrementAndGet();
		// Opened forread, so a shard whose directory is missing gives null here rather than being
		// created. One search of a missing shard thus leaves realtime 1, search 1, empty 1.
		SchemaWriterSession s = getRealTime(path, schema, OPENTYPE.forread);
		if (s == null) {
			emptySearches.incrementAndGet();
			return new IndexSearcherRef[0];
		}
		try {
			return s.getSearchers(refresh);
		} catch (IOException e) {
			// The IOException is rethrown unchecked, so callers do not declare it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The list is built under the directory's lock and is separate from the directory's own map.
	 */
	public List<SchemaWriterSession> getOpened() {
		return directory.list();
	}

	public void close(String path) {
		directory.close(path);
	}

	/**
	 * {writer requests, search requests, searches of missing shards}.
	 */
	public int[] getStat() {
		return new int[] { realtimeRequests.get(), searchRequests.get(), emptySearches.get() };
	}

	/**
	 * Keys are filled in the order of getStat: writer requests, search requests, empty searches.
	 */
	public void getStat(LinkedHashMap<String, String> kvs) {
		int[] s = getStat();
		kvs.put("core_realtime_lyn", String.valueOf(s[0]));
		kvs.put("core_search_lyn", String.valueOf(s[1]));
		kvs.put("core_search_empty_lyn", String.valueOf(s[2]));
	}

	public int[] getStatCache() {
		return directory.getStat();
	}

	/**
	 * The three values are the directory's {open now, opened, closed}.
	 */
	public void getStatCache(LinkedHashMap<String, String> kvs) {
		int[] s = getStatCache();
		kvs.put("core_open_lyn", String.valueOf(s[0]));
		kvs.put("core_opened_lyn", String.valueOf(s[1]));
		kvs.put("core_closed_lyn", String.valueOf(s[2]));
	}

	public static String PrintStat(int[] stat) {
		return "realtime:" + stat[0] + ",search:" + stat[1] + ",empty:" + stat[2];
	}
}
