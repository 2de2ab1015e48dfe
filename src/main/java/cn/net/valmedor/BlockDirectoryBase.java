/*
 * Wraps another Lucene directory so that every opened file is read through the shared block cache,
 * under a key made of a per-instance cache id and the file name. Writes go straight to the wrapped
 * directory; createOutput, deleteFile and renameFile first evict the affected file's blocks, so
 * later reads fetch them again. BlockIndexInput fills Lucene's read buffer from cached blocks and
 * loads missing blocks from a BlockFileSource that its clones and slices share; only the input
 * that opened the source closes it.
 */
package cn.net.valmedor;

import java.io.IOException;
import java.util.UUID;

import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FilterDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * A directory whose reads go through ConcurrentBlockCache in blocks of
 * ConcurrentBlockCache.BLOCK_SIZE. Rewriting or deleting a file drops its cached blocks.
 */
public class BlockDirectoryBase extends FilterDirectory {
	final String cacheId;

	public BlockDirectoryBase(Directory in) {
		// A random UUID gives each instance its own key space, so two directories with the same
		// file names never share blocks.
		this(in, UUID.randomUUID().toString());
	}

	BlockDirectoryBase(Directory in, String cacheId) {
		super(in);
		this.cacheId = cacheId;
	}

	String fileKey(String name) {
		// For example, cacheId "abc" and file "_0.cfs" give "abc/_0.cfs", and block 3 of that file
		// is cached as "abc/_0.cfs#3".
		return cacheId + "/" + name;
	}

	@Override
	public IndexInput openInput(String name, IOContext context) throws IOException {
		IndexInput source = in.openInput(name, context);
		return new BlockIndexInput("block(" + name + ")", fileKey(name), new BlockFileSource(source), 0, source.length(), context);
	}

	@Override
	public IndexOutput createOutput(String name, IOContext context) throws IOException {
		// The trailing '#' limits the prefix removal to this exact file; without it, evicting "_1"
		// would also drop the blocks of "_10".
		ConcurrentBlockCache.remove(fileKey(name) + "#");
		return in.createOutput(name, context);
	}

	@Override
	public void deleteFile(String name) throws IOException {
		ConcurrentBlockCache.remove(fileKey(name) + "#");
		in.deleteFile(name);
	}

	@Override
	public void renameFile(String source, String dest) throws IOException {
		// Both names are evicted so that neither the renamed file's old blocks nor blocks of an
		// overwritten destination are served under the new name.
		ConcurrentBlockCache.remove(fileKey(source) + "#");
		ConcurrentBlockCache.remove(fileKey(dest) + "#");
		in.renameFile(source, dest);
	}

	/**
	 * Drops every cached block of this directory.
	 */
	public void clearCache() {
		// The trailing '/' keeps this id from also clearing a directory whose id merely starts
		// with it.
		ConcurrentBlockCache.remove(cacheId + "/");
	}

	@Override
	public String toString() {
		return "BlockDirectory(" + in.toString() + ")";
	}

	static final class BlockIndexInput extends BufferedIndexInput {
		final String key;
		final BlockFileSource source;
		final long offset;
		final long length;
		boolean isClone = false;

		BlockIndexInput(String desc, String key, BlockFileSource source, long offset, long length, IOContext context) {
			super(desc, context);
			this.key = key;
			this.source = source;
			this.offset = offset;
			this.length = length;
		}

		@Override
		protected void readInternal(byte[] b, int off, int len) throws IOException {
			// pos is absolute in the underlying file: a slice's offset plus this input's own
			// position, which BufferedIndexInput has moved to the start of the requested range.
			long pos = offset + getFilePointer();
			// A read beyond this input's length fails before any block is fetched; for a slice,
			// that length is the slice's own, not the file's.
			if (getFilePointer() + len > length) {
				throw new java.io.EOFException("read past EOF: " + this);
			}
			long fileLen = source.length();
			while (len > 0) {
				// With 64 KiB blocks, pos 70000 lies in block 1 (70000 / 65536) at 4464 bytes into
				// it; a read that crosses a block end goes around this loop once per block it
				// touches.
				long block = pos / ConcurrentBlockCache.BLOCK_SIZE;
				byte[] data = ConcurrentBlockCache.get(key, block);
				if (data == null) {
					long start = block * ConcurrentBlockCache.BLOCK_SIZE;
					// The last block of a file is shorter, holding only the bytes left after
					// start; block 1 of a 100000-byte file holds 34464 bytes.
					data = new byte[(int) Math.min(ConcurrentBlockCache.BLOCK_SIZE, fileLen - start)];
					source.read(start, data, 0, data.length);
					ConcurrentBlockCache.put(key, block, data);
				}
				int inBlock = (int) (pos - block * ConcurrentBlockCache.BLOCK_SIZE);
				int n = Math.min(len, data.length - inBlock);
				System.arraycopy(data, inBlock, b, off, n);
				pos += n;
				off += n;
				len -= n;
			}
		}

		/**
		 * Nothing is needed here because readInternal works its position out from getFilePointer
		 * on every call.
		 */
		@Override
		protected void seekInternal(long pos) throws IOException {
		}

		@Override
		public long length() {
			return length;
		}

		@Override
		public BlockIndexInput clone() {
			// A clone shares the key, source, offset and length; marking it as a clone stops its
			// close from closing the shared source.
			BlockIndexInput c = (BlockIndexInput) super.clone();
			c.isClone = true;
			return c;
		}

		@Override
		public IndexInput slice(String sliceDescription, long off, long len) throws IOException {
			// Bounds are checked against this input's length, so a slice of a slice stays inside
			// its parent.
			if (off < 0 || len < 0 || off + len > this.length) {
				throw new IllegalArgumentException("slice() " + sliceDescription + " out of bounds: " + this);
			}
			// The slice adds off to this input's offset and keeps the same cache key, so its reads
			// hit the same file blocks as the parent's.
			BlockIndexInput s = new BlockIndexInput(sliceDescription, key, source, offset + off, len, IOContext.READ);
			s.isClone = true;
			return s;
		}

		@Override
		public void close() throws IOException {
			if (!isClone) {
				source.close();
			}
		}
	}
}
