package cn.net.zalsaza.ydb.handle.fun;

/** Ymax('field', ya100_pipe): see YStat. */
public class Ymax extends YStat {
	public Ymax() {
		super(Kind.max);
	}
}
