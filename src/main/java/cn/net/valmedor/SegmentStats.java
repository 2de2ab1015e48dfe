package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;

/**
 * Segment counts of an index directory, and the pool the non-final merges run on.
 */
public class SegmentStats {
	public AutoShutdownPool threadPool = NamedThreadPool.createWithName_PoolFix(UniqConfig.INSTANCE().threadpools_commtertomergerone(), "SegmentStats_merger");

	private static Object lock = new Object();
	private static SegmentStats instance = null;

	public static SegmentStats getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new SegmentStats();
			}
			return instance;
		}
	}

	/**
	 * {numDocs, maxDoc} of the last commit in dir; {0, 0} when dir holds no index.
	 */
	public static int[] collectStats(Directory dir) throws IOException {
		if (!DirectoryReader.indexExists(dir)) {
			return new int[] { 0, 0 };
		}
		DirectoryReader reader = DirectoryReader.open(dir);
		try {
			return new int[] { reader.numDocs(), reader.maxDoc() };
		} finally {
			reader.close();
		}
	}
}
