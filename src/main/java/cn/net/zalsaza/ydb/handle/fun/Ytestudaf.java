package cn.net.zalsaza.ydb.handle.fun;

/**
 * A test aggregate for checking that user aggregates run in the SQL service: Ytestudaf(x) counts the
 * rows where x is not null (see YStat).
 */
public class Ytestudaf extends YStat {
	public Ytestudaf() {
		super(Kind.count);
	}
}
