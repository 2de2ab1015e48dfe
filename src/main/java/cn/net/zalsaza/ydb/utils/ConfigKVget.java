package cn.net.zalsaza.ydb.utils;

/**
 * Reads one setting by key (null when it is not set); set overrides one in the source.
 */
public interface ConfigKVget {
	Object get(String key);

	void set(String key, Object value);
}
