package cn.net.zalsaza.ydb.handle.fun;

/** Ymapping(...) in a where clause: see YPushdownMark. */
public class Ymapping extends YPushdownMark {
}
