package cn.net.zalsaza.ydb.handle.fun;

/** Yavg('field', ya100_pipe): see YStat. */
public class Yavg extends YStat {
	public Yavg() {
		super(Kind.avg);
	}
}
