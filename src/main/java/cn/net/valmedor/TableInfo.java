package cn.net.valmedor;

import java.util.Arrays;

/**
 * A table name with the schema file paths to look it up in, first found wins (see
 * IndexSchema.INSTANCE). Made by CachePathResolver.
 */
public class TableInfo {
	private final String name;
	private final String[] paths;

	public TableInfo(String name, String[] paths) {
		this.name = name;
		this.paths = paths;
	}

	public String getName() {
		return name;
	}

	public String[] getPaths() {
		return paths;
	}

	@Override
	public String toString() {
		return name + Arrays.toString(paths);
	}
}
