package cn.net.valmedor;

/**
 * The kinds of index writer: ydb's own tables (ydb) and the Hive-mode writer of the ya100
 * storage handler (ya100writer). UniqConfig picks merge limits by kind.
 */
public enum WriterRegistry {
	ydb, ya100writer
}
