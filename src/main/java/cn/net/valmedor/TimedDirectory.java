package cn.net.valmedor;

import org.apache.lucene.store.Directory;

/**
 * A block-cached directory read under a time window (its timer). A merge reads it through
 * toBlockDirectory(window), a view under the merge's own window that shares the cached blocks.
 */
public class TimedDirectory extends BlockDirectoryBase {
	private final BlockFileRef timer;

	public TimedDirectory(Directory in, BlockFileRef timer) {
		super(in);
		this.timer = timer;
	}

	private TimedDirectory(Directory in, String cacheId, BlockFileRef timer) {
		super(in, cacheId);
		this.timer = timer;
	}

	public BlockFileRef getTimer() {
		return timer;
	}

	public Directory toBlockDirectory(BlockFileRef window) {
		return new TimedDirectory(in, cacheId, window);
	}
}
