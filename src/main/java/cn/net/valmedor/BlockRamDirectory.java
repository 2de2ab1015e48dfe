package cn.net.valmedor;

import org.apache.lucene.store.RAMDirectory;

/**
 * An index held in memory: the write buffer of a SchemaWriterSession and the segments it flushes
 * to RAM. Its files live only as long as the object, so cache keys tell these apart by identity.
 */
public class BlockRamDirectory extends RAMDirectory {
	private final String name;

	public BlockRamDirectory(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "BlockRamDirectory(" + name + ")";
	}
}
