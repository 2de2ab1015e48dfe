package cn.net.zalsaza.ydb.handle.fun;

/** Ymaxstring('field', ya100_pipe): see YStat. */
public class Ymaxstring extends YStat {
	public Ymaxstring() {
		super(Kind.maxstring);
	}
}
