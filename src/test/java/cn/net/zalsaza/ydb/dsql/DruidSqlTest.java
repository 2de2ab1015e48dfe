package cn.net.zalsaza.ydb.dsql;

import static org.junit.Assert.assertEquals;

import cn.net.zalsaza.ydb.exec.MainRun;

import org.junit.Test;

public class DruidSqlTest {
	@Test
	public void mainPrintsTheStatementWithPushdownMarkers() throws Exception {
		String out = MainRun.out(() -> DruidSql.main(new String[0]));
		String[] lines = out.split("\n");
		assertEquals("net.sf.jsqlparser.statement.select.PlainSelect", lines[0]);
		// the plain table in the sub-select is pushed down and named through visit(Table); the WITH list
		// belongs to the Select, not to the body main deparses
		assertEquals("SELECT b FROM ( /*ydb.pushdown-->*/ ffffff<<< SELECT * FROM tttttt(ffffff) /*<--pushdown.ydb*/ ) cc LIMIT 10",
				lines[1]);
	}
}
