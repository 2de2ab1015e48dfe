package cn.net.zalsaza.ydb.handle.fun;

/** YSQL(...) in a where clause: see YPushdownMark. */
public class YSQL extends YPushdownMark {
}
