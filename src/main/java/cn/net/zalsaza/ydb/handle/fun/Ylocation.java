package cn.net.zalsaza.ydb.handle.fun;

/** Ylocation(...) in a where clause: see YPushdownMark. */
public class Ylocation extends YPushdownMark {
}
