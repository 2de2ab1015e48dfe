package cn.net.zalsaza.ydb.handle.fun;

/** Ycount('field', ya100_pipe): see YStat. */
public class Ycount extends YStat {
	public Ycount() {
		super(Kind.count);
	}
}
