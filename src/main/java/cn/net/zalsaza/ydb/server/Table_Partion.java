package cn.net.zalsaza.ydb.server;

import java.io.Serializable;

/**
 * A table and one of its partitions, the key under which YdbImport remembers what its ahead log
 * wrote (needSync) until commitAllDirectoryLog flushes it.
 */
public class Table_Partion implements Serializable {
  private static final long serialVersionUID = 1L;
  public final String tableName;
  public final String partion;

  public Table_Partion(String tableName, String partion) {
    this.tableName = tableName;
    this.partion = partion;
  }

  @Override
  public int hashCode() {
    return String.valueOf(tableName).hashCode() * 31 + String.valueOf(partion).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Table_Partion)) {
      return false;
    }
    Table_Partion o = (Table_Partion) obj;
    return String.valueOf(tableName).equals(String.valueOf(o.tableName))
        && String.valueOf(partion).equals(String.valueOf(o.partion));
  }

  @Override
  public String toString() {
    return tableName + "," + partion;
  }
}
