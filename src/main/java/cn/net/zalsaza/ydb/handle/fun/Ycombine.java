package cn.net.zalsaza.ydb.handle.fun;

/** Ycombine(...) in a where clause: see YPushdownMark. */
public class Ycombine extends YPushdownMark {
}
