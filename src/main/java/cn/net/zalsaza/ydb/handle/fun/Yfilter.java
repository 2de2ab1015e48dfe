package cn.net.zalsaza.ydb.handle.fun;

/** Yfilter(...) in a where clause: see YPushdownMark. */
public class Yfilter extends YPushdownMark {
}
