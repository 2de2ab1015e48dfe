package cn.net.valmedor;

import java.io.IOException;

import org.apache.solr.schema.IndexSchema;

public class CacheExistenceChecker {

    /**
     * Checks whether the index schema cache exists for the table's default partition.
     * @param tableName raw table name
     * @return true if the cache exists, false otherwise or on an I/O error
     */
    public static boolean isPartitionCached(String tableName) {
        try {
            // Only the partition named "ydb_default_partion" is consulted. Other partitions of the
            // table are not checked.
            TableInfo cachePath = CachePathResolver.resolve(tableName, "ydb_default_partion");
            return IndexSchema.existsCache(cachePath);
        } catch (IOException e) {
            return false;
        }
    }
}
