/*
 * An empty class with no members or behaviour.
 */
package cn.net.zalsaza.ydb.utils;

public class NamedThreadPools {
}
