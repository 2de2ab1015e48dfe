package org.apache.solr.core;

import cn.net.valmedor.SchemaWriterSession;
import cn.net.valmedor.WriterRegistry;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.Path;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shards open in this process: one SchemaWriterSession per shard path, the least recently
 * used closed once more than ydb.index.max.writer are open.
 */
public class SolrCoreCacheDirectory {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.SolrCoreCacheDirectory");

	/**
	 * forread: null when the shard does not exist; forwrite: created when missing;
	 * mustExists_forwrite: fails when the shard does not exist.
	 */
	public enum OPENTYPE {
		forread, forwrite, mustExists_forwrite
	}

	/**
	 * Gives the schema when a shard has to be opened, so callers resolve it only then.
	 */
	public interface RequestSchema {
		IndexSchema get();
	}

	private final AtomicInteger opened = new AtomicInteger(0);
	private final AtomicInteger closed = new AtomicInteger(0);
	private final LinkedHashMap<String, SchemaWriterSession> sessions = new LinkedHashMap<String, SchemaWriterSession>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SchemaWriterSession> eldest) {
			if (size() > UniqConfig.INSTANCE().IndeWriterCacheSize()) {
				eldest.getValue().close();
				closed.incrementAndGet();
				return true;
			}
			return false;
		}
	};

	static String key(String path) {
		return new Path(path).toUri().getPath();
	}

	SchemaWriterSession get(String path, RequestSchema schema, OPENTYPE type) {
		String key = key(path);
		synchronized (sessions) {
			SchemaWriterSession s = sessions.get(key);
			if (s != null && !s.needsReopen()) {
				return s;
			}
			if (!new File(key).isDirectory()) {
				if (type == OPENTYPE.forread) {
					return null;
				}
				if (type == OPENTYPE.mustExists_forwrite) {
					throw new RuntimeException(new FileNotFoundException(path));
				}
			}
			s = new SchemaWriterSession(path, schema.get(), WriterRegistry.ydb);
			s.init();
			opened.incrementAndGet();
			sessions.put(key, s);
			return s;
		}
	}

	public List<SchemaWriterSession> list() {
		synchronized (sessions) {
			return new ArrayList<SchemaWriterSession>(sessions.values());
		}
	}

	/**
	 * Closes and forgets the session of path, if open.
	 */
	public void close(String path) {
		synchronized (sessions) {
			SchemaWriterSession s = sessions.remove(key(path));
			if (s != null) {
				s.close();
				closed.incrementAndGet();
			}
		}
	}

	/**
	 * {open now, opened, closed}.
	 */
	public int[] getStat() {
		synchronized (sessions) {
			return new int[] { sessions.size(), opened.get(), closed.get() };
		}
	}

	public static String printStat(int[] stat) {
		return "open:" + stat[0] + ",opened:" + stat[1] + ",closed:" + stat[2];
	}
}
