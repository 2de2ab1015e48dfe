package cn.net.zalsaza.ydb.core.util;

import cn.net.valmedor.AtomReaderWrapper;
import cn.net.valmedor.IndexSearcherRef;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One segment of a shard, with the directory reader (parent) it belongs to. Values loaded for a
 * segment (field caches) are kept with it until the segment closes or its context is flushed.
 */
public class YdbLeafReader {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.YdbLeafReader");

	private static final ConcurrentHashMap<Object, ConcurrentHashMap<Object, Object>> FIELD_CACHE = new ConcurrentHashMap<Object, ConcurrentHashMap<Object, Object>>();

	public final LeafReaderContext contex;
	public final IndexSearcherRef parent;
	/**
	 * The position of the segment among the segments of root.
	 */
	public final int index;
	/**
	 * The shard the readers were asked for.
	 */
	public final String root;

	public YdbLeafReader(LeafReaderContext contex, IndexSearcherRef parent, int index, String root) {
		this.contex = contex;
		this.parent = parent;
		this.index = index;
		this.root = root;
	}

	/**
	 * The segments of all searchers, in order. Empty segments are left out unless withEmpty.
	 */
	public static YdbLeafReader[] ydbReder(IndexSearcherRef[] searchers, String root, boolean withEmpty) {
		ArrayList<YdbLeafReader> rtn = new ArrayList<YdbLeafReader>();
		if (searchers == null) {
			return new YdbLeafReader[0];
		}
		for (IndexSearcherRef s : searchers) {
			if (s == null) {
				continue;
			}
			AtomReaderWrapper w;
			try {
				w = s.getAtomReader(true);
			} catch (Throwable e) {
				LOG.error("ydbReder " + s, e);
				continue;
			}
			if (w == null) {
				continue;
			}
			for (LeafReaderContext ctx : w.getReader().leaves()) {
				if (!withEmpty && ctx.reader().numDocs() == 0) {
					continue;
				}
				rtn.add(new YdbLeafReader(ctx, s, rtn.size(), root));
			}
		}
		return rtn.toArray(new YdbLeafReader[rtn.size()]);
	}

	private static ConcurrentHashMap<Object, Object> cacheOf(LeafReader reader, boolean create) {
		final Object core = reader.getCoreCacheKey();
		ConcurrentHashMap<Object, Object> m = FIELD_CACHE.get(core);
		if (m == null && create) {
			ConcurrentHashMap<Object, Object> fresh = new ConcurrentHashMap<Object, Object>();
			m = FIELD_CACHE.putIfAbsent(core, fresh);
			if (m == null) {
				m = fresh;
				reader.addCoreClosedListener(new LeafReader.CoreClosedListener() {
					@Override
					public void onClose(Object ownerCoreCacheKey) {
						FIELD_CACHE.remove(ownerCoreCacheKey);
					}
				});
			}
		}
		return m;
	}

	public void setFieldCache(Object key, Object value) {
		cacheOf(contex.reader(), true).put(key, value);
	}

	public Object getFieldCache(Object key) {
		ConcurrentHashMap<Object, Object> m = cacheOf(contex.reader(), false);
		return m == null ? null : m.get(key);
	}

	/**
	 * Drops what was kept for the segment of ctx.
	 */
	public static void clearFieldCache(LeafReaderContext ctx) {
		FIELD_CACHE.remove(ctx.reader().getCoreCacheKey());
	}

	@Override
	public String toString() {
		return root + "#" + index + "@" + parent;
	}
}
