/*
 * Tests each statement kind in two steps. HiveParentSqlParser.rewriteSql wraps native statements
 * in the B and E pushdown markers. SqlAdapter then either turns the marked text into a statement
 * to run (parser) or, for commands it answers itself, describes the answer's columns
 * (MdrillCheck). An unmarked statement passes through both unchanged, and MdrillCheck returns null
 * for it. BrocastInParser and ColumnSet are checked on their own: one for broadcast id
 * replacement, the other for mapping selected columns to the native row array.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.net.valmedor.HiveParentSqlParser;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * The rewrites the SQL service makes of each statement kind: HiveParentSqlParser marks the native
 * statements, SqlAdapter turns marked ones into what Spark or the native side runs.
 */
public class StatementRewriteTest {
	/**
	 * Marked text is B, a space, the native statement, a space and E.
	 */
	static final String B = "/*ydb.pushdown('->')*/";
	static final String E = "/*('<-')pushdown.ydb*/";

	@Test
	public void createYdbtableBecomesTheCarrierDdl() throws Exception {
		String create = "create ydbtable t_rw1(a string, b long)";
		String marked = HiveParentSqlParser.rewriteSql(create, true);
		// create ydbtable becomes a plain create table inside the markers.
		assertEquals(B + " create table t_rw1(a string, b long) " + E, marked);
		String ddl = SqlAdapter.parser(marked);
		// The native create travels to the storage handler URL-encoded inside an external table
		// DDL named ydb_create.
		assertTrue(ddl, ddl.startsWith("CREATE external table  if not exists ydb_create(r array< string>) STORED BY 'cn.net.zalsaza.ydb.handle.YDBMapStorageHandler'"));
		assertTrue(ddl, ddl.contains(URLEncoder.encode(" create table t_rw1(a string, b long) ", "utf-8")));
	}

	@Test
	public void longCreateIsCarriedWhole() throws Exception {
		StringBuilder cols = new StringBuilder("a0 string");
		for (int i = 1; i < 120; i++) {
			cols.append(", a").append(i).append(" string");
		}
		String create = " create table t_rw7(" + cols + ") ";
		// 120 columns make a long statement; the whole encoded text followed by a closing quote
		// must appear, so nothing is cut off.
		assertTrue(SqlAdapter.parser(B + create + E).contains(URLEncoder.encode(create, "utf-8") + "\""));
	}

	@Test
	public void badCreateIsAnError() {
		try {
			// An unknown column type must throw from parser instead of yielding a DDL.
			SqlAdapter.parser(B + " create table t_rw2(a nosuchtype) " + E);
		} catch (RuntimeException e) {
			return;
		}
		throw new AssertionError("no error");
	}

	@Test
	public void showTablesIsAnswered() {
		String marked = HiveParentSqlParser.rewriteSql("show tables", true);
		Adapter.MdrillInfo info = SqlAdapter.MdrillCheck(marked);
		assertEquals("data", info.cmdType);
		assertEquals(Arrays.asList("tableName", "isTemporary", "tableType"), info.columnName);
	}

	@Test
	public void showPartitionsAndDescAreAnswered() {
		// The spelling "partions" is kept as written; the answer has nine columns.
		Adapter.MdrillInfo parts = SqlAdapter.MdrillCheck(B + " show partions t_rw3  " + E);
		assertEquals(9, parts.columnName.size());
		Adapter.MdrillInfo desc = SqlAdapter.MdrillCheck(B + " desc t_rw3  " + E);
		assertEquals(Arrays.asList("col_name", "data_type", "comment"), desc.columnName);
	}

	@Test
	public void exportIsAnswered() {
		// Export needs no markers: MdrillCheck recognises it and answers with one info column.
		Adapter.MdrillInfo info = SqlAdapter.MdrillCheck("export text into /tmp/x select a from t_rw4");
		assertEquals(Arrays.asList("info"), info.columnName);
	}

	@Test
	public void deleteAndPauseBecomeNativeCounts() {
		// A delete becomes a native count carrying the delete flag in ydbkv; the condition is put
		// in parentheses so its or stays inside it.
		assertEquals(B + " select count(*) from t_rw5 where (a='1' or b='2') and  ydbkv='ydb.delete.query:true'  " + E,
				HiveParentSqlParser.rewriteSql("delete from t_rw5 where a='1' or b='2'", true));
		// A $ inside a value is copied unchanged into the rewrite.
		assertEquals(B + " select count(*) from t_rw5 where (a='US$1') and  ydbkv='ydb.delete.query:true'  " + E,
				HiveParentSqlParser.rewriteSql("delete from t_rw5 where a='US$1'", true));
		// "pause kafka N" becomes a count on y_system_log carrying the pause flag and the seconds.
		assertEquals(B + " select count(*) from y_system_log where ydbkv='ydb.reader.pause:true' and ydbkv='ydb.reader.pause.secs:1'  " + E,
				HiveParentSqlParser.rewriteSql("pause kafka 1", true));
	}

	@Test
	public void dollarInAPushdownValueIsKept() {
		String ysql = SqlAdapter.parser(B + " select count(*) from y_system_log where content='a$1' " + E);
		// The native statement writes the value in double quotes with spaces around the equals
		// sign.
		assertTrue(ysql, ysql.contains("content = \"a$1\""));
	}

	@Test
	public void groupOrOrderByAColumnNotSelectedIsNamed() {
		for (String sql : new String[] { " select count(*) from y_system_log group by content ",
				" select log_hour from y_system_log order by content limit 10 " }) {
			try {
				SqlAdapter.parser(B + sql + E);
				throw new AssertionError("no error: " + sql);
			} catch (RuntimeException e) {
				// A group by or order by column missing from the select list must fail with that
				// column named in the message.
				assertTrue(e.getMessage(), e.getMessage().contains("content is not among the selected columns"));
			}
		}
	}

	@Test
	public void plainSparkStatementStaysAsItIs() {
		String sql = "select count(*) from some_hive_table";
		assertEquals(sql, HiveParentSqlParser.rewriteSql(sql, true));
		assertEquals(sql, SqlAdapter.parser(sql));
		assertNull(SqlAdapter.MdrillCheck(sql));
	}

	@Test
	public void broadcastIdIsReplaced() {
		HashMap<String, String> ids = new HashMap<String, String>();
		ids.put("nicks", "seri:abc");
		// {YBroadCastId:nicks} is replaced by the id mapped to nicks, and the rest of the pattern
		// is kept.
		assertEquals("x like 'YBroadCastQuery@term@nickname@0@seri:abc'",
				BrocastInParser.replaceMap("x like 'YBroadCastQuery@term@nickname@0@{YBroadCastId:nicks}'", ids));
	}

	@Test
	public void selectColumnsMapToTheNativeRows() {
		java.util.concurrent.atomic.AtomicLong id = new java.util.concurrent.atomic.AtomicLong();
		java.util.ArrayList<AdapterColumn> cols = new java.util.ArrayList<AdapterColumn>(Arrays.asList(
				new AdapterColumn("a", "a", id), new AdapterColumn("count(*)", "c", id)));
		StringBuffer spark = new StringBuffer(), mdrill = new StringBuffer();
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		// setSelectColumns fills the native select list and the Spark select over the row array r;
		// each column is read by position, and count(*) is summed as bigint over the partial
		// counts.
		ColumnSet.setSelectColumns(cols, index, spark, mdrill, null);
		assertEquals("a,count(*) as c", mdrill.toString());
		assertEquals("cast(r[0] as string) as a,sum(cast(r[1] as bigint)) as c", spark.toString());
		// index maps each alias to its position in r.
		assertEquals(Integer.valueOf(0), index.get("a"));
	}
}
