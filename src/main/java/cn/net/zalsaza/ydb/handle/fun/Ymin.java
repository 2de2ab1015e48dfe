package cn.net.zalsaza.ydb.handle.fun;

/** Ymin('field', ya100_pipe): see YStat. */
public class Ymin extends YStat {
	public Ymin() {
		super(Kind.min);
	}
}
