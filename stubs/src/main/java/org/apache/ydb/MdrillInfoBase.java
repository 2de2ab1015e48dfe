package org.apache.ydb;

/**
 * Stand-in for the maker's patched Spark thrift server: what an adapter's AdapterMdrill hands back and
 * later gets again in MdrillExecuteStatementOperation. The server only passes it through.
 */
public interface MdrillInfoBase {
}
