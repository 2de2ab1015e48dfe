package cn.net.zalsaza.ydb.handle.fun;

/** Ytop10000(...) in a where clause: see YPushdownMark. */
public class Ytop10000 extends YPushdownMark {
}
