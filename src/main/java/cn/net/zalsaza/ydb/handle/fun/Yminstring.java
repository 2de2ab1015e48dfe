package cn.net.zalsaza.ydb.handle.fun;

/** Yminstring('field', ya100_pipe): see YStat. */
public class Yminstring extends YStat {
	public Yminstring() {
		super(Kind.minstring);
	}
}
