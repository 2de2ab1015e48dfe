/*
 * Creates an in-memory Derby database with two tables named trade, one in the connecting user's
 * default schema and one in OTHER. desc("trade") is then run after the driver field is replaced by
 * Derby's embedded driver. Its result is read as a header row followed by one row per column.
 */
package cn.net.zalsaza.ydb.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * No Oracle server runs here: desc is followed through its JDBC calls against an in-memory Derby
 * database, with the driver class swapped after the Oracle-only constructor.
 */
public class SqlServerTest {
	@Test
	public void descListsTheColumnsOfTheUsersOwnTable() throws Exception {
		// This Derby property sends its error log to System.err instead of a log file.
		System.setProperty("derby.stream.error.field", "java.lang.System.err");
		// create=true builds the database on first connect; it stays in this JVM's memory, so desc
		// later reaches the same tables.
		String url = "jdbc:derby:memory:etl_desc;create=true";
		Connection c = DriverManager.getConnection(url, "scott", "x");
		Statement st = c.createStatement();
		st.execute("create table trade (id int, name varchar(20))");
		// Derby's default schema is the upper-cased user name, so the first table lives in SCOTT;
		// this second trade exists only in OTHER.
		st.execute("create table other.trade (other_id int)");
		c.close();

		SqlServer s = new SqlServer("oracle", url, "scott", "x");
		assertEquals("oracle.jdbc.driver.OracleDriver", s.driver);
		s.driver = "org.apache.derby.jdbc.EmbeddedDriver";
		List<String[]> desc = s.desc("trade");

		// Columns are looked up by header name, not by position.
		List<String> header = Arrays.asList(desc.get(0));
		int schema = header.indexOf("TABLE_SCHEM");
		int column = header.indexOf("COLUMN_NAME");
		assertTrue(schema >= 0 && column >= 0);
		// Header plus ID and NAME gives 3 rows, so the other_id column of OTHER.trade must not
		// appear.
		assertEquals(3, desc.size());
		assertEquals("SCOTT", desc.get(1)[schema]);
		assertEquals("ID", desc.get(1)[column]);
		assertEquals("NAME", desc.get(2)[column]);
	}

	@Test(expected = Exception.class)
	public void onlyOracleIsSupported() throws Exception {
		// A type other than oracle is expected to throw from the constructor.
		new SqlServer("mysql", "jdbc:mysql://127.0.0.1/x", "u", "p");
	}
}
