package cn.net.zalsaza.ydb.handle.fun;

/** Ysum('field', ya100_pipe): see YStat. */
public class Ysum extends YStat {
	public Ysum() {
		super(Kind.sum);
	}
}
