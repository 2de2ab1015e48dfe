/*
 * Rewrites query text in which select statements sit between configured begin and end markers.
 * parser first offers the whole text to the drop, truncate and create parsers and, if none claims
 * it, replaces each marked select with an aliased subquery built by AdapterParser. MdrillCheck
 * decides whether a statement can take the path described by Adapter.MdrillInfo: it tries the
 * show, describe and export parsers, then applies the force markers and config switch, and finally
 * needs exactly one marked select that converts to a valid MdrillInfo, else it returns null. Both
 * entry points first apply the configured replacement regex.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.valmedor.CreateTableParser;
import cn.net.valmedor.DescParser;
import cn.net.valmedor.DropTableParser;
import cn.net.valmedor.ExportParser;
import cn.net.valmedor.ShowPartitionsParser;
import cn.net.valmedor.ShowTablesParser;
import cn.net.valmedor.TruncateTableParser;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SqlAdapter {
	private static Logger LOG = Logger.getLogger("zalsaza.SqlAdapter");

	/**
	 * Reluctant one-or-more whitespace; with spacemaybe and all it is concatenated into the select
	 * patterns below, and because these are non-final public statics, reassigning one changes
	 * every later match.
	 */
	public static String space = "\\s+?";

	public static String spacemaybe = "\\s*?";

	public static String all = ".*?";

	/**
	 * getAndIncrement hands out 0, 1, 2, … across calls that share indexAI, and the same alias
	 * counter is passed in, so rewrites in one statement share one numbering.
	 */
	private static String parserYsql(String sql, AtomicInteger index, AtomicLong alias) {
		int current = index.getAndIncrement();
		return new AdapterParser(true, sql, alias).adapter.toYsql(current, alias);
	}

	/**
	 * Any Throwable, errors included, comes back as an unchecked RuntimeException.
	 */
	public static String parser(String ysql) {
		try {
			return Adapter(ysql);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public static Adapter.MdrillInfo MdrillCheck(String ysql) {
		ysql = ysql.replaceAll(UniqConfig.INSTANCE().YSQLReplaceMent(), UniqConfig.INSTANCE().YSQLReplaceStr());
		// A statement containing the broadcast marker past position 0 returns at once as a
		// "brocastin" command with isForceHive set, before any other parser runs.
		if (ysql.indexOf(UniqConfig.INSTANCE().YBrocastInNot()) > 0) {
			Adapter.MdrillInfo adapter$MdrillInfo = new Adapter.MdrillInfo();
			adapter$MdrillInfo.mdrillsql = ysql;
			adapter$MdrillInfo.cmdType = "brocastin";
			adapter$MdrillInfo.isForceHive = true;
			return adapter$MdrillInfo;
		}

		String BEGIN = UniqConfig.INSTANCE().YSQLBegin();
		String END = UniqConfig.INSTANCE().YSQLEnd();
		// Each parser returns null when the text is not its kind, so the first non-null result
		// wins and order decides which parser claims the text.
		Adapter.MdrillInfo showdo = ShowTablesParser.parseShowTables(ysql);
		if (showdo != null) {
			return showdo;
		}

		Adapter.MdrillInfo showpartdo = ShowPartitionsParser.parseShowPartitions(ysql);
		if (showpartdo != null) {
			return showpartdo;
		}

		Adapter.MdrillInfo descdo = DescParser.describeTable(ysql);
		if (descdo != null) {
			return descdo;
		}

		Adapter.MdrillInfo exportdo = ExportParser.parseExport(ysql);
		if (exportdo != null) {
			return exportdo;
		}
		// 强制走hive 为后面语句加 ydb_force_to_spark_mark 
		if (ysql.toLowerCase().indexOf("ydb_force_to_spark_mark") > 0) {
			LOG.info("mdrillcheck fail  forbid " + String.valueOf(ysql));
			return null;
		}
		// 强制走hive 为后面语句加 ydb_force_to_spark_mark 结束
		
		// 强制走mdrill 为后面语句加 ydb_force_to_mdrill_mark 
		if (!UniqConfig.INSTANCE().YSQLtoMdrill()&&ysql.toLowerCase().indexOf("ydb_force_to_mdrill_mark") <= 0) {
			LOG.info("mdrillcheck fail  forbid " + String.valueOf(ysql));
			return null;
		}
		// 强制走mdrill 为后面语句加 ydb_force_to_mdrill_mark 结束
		
		String re = spacemaybe + "select" + space + all + space + "from" + space + "[A-Za-z0-9_]+" + space + all;
		String regex = BEGIN + "(" + re + ")" + END;
		// matches() needs the whole text to be one marked select with only whitespace around it,
		// so any other text outside the markers fails here.
		String regex2 = spacemaybe + BEGIN + "(" + re + ")" + END + spacemaybe;
		Pattern p2 = Pattern.compile(regex2, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		Matcher m2 = p2.matcher(ysql);
		if (!m2.matches()) {
			LOG.info("mdrillcheck fail  regfail " + String.valueOf(ysql));
			return null;
		}

		Pattern p = Pattern.compile(regex, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(ysql);
		int index = 0;
		String sql = "";
		// Counts the marked selects and keeps the last body; more than one, or none, is rejected
		// just below.
		while (m.find()) {
			sql = m.group(1);
			index++;
		}
		if (index > 1 || index <= 0) {
			LOG.info("mdrillcheck fail  index>1||index<=0 " + String.valueOf(index) + "," + String.valueOf(ysql));
			return null;
		}
		AtomicLong alias = new AtomicLong(0);
		// The alias counter starts at 0 for each check, independent of any parser call.
		Adapter.MdrillInfo mdrillsql = new AdapterParser(false, sql, alias).adapter.toMdrill(alias);
		if (mdrillsql == null || mdrillsql.validate == false) {
			LOG.info("mdrillcheck fail " + String.valueOf(mdrillsql) + "," + String.valueOf(ysql));
			return null;
		}
		LOG.info("mdrillcheck succ " + String.valueOf(mdrillsql) + "," + String.valueOf(ysql));
		return mdrillsql;
	}

	/**
	 * Drop, truncate and create parsers are tried in that order and the first non-null result is
	 * returned as is.
	 */
	private static String Adapter(String sql) {
		sql = sql.replaceAll(UniqConfig.INSTANCE().YSQLReplaceMent(), UniqConfig.INSTANCE().YSQLReplaceStr());
		AtomicLong alias = new AtomicLong(0);
		AtomicInteger indexAI = new AtomicInteger(0);
		String BEGIN = UniqConfig.INSTANCE().YSQLBegin();
		String END = UniqConfig.INSTANCE().YSQLEnd();
		String dropsql = DropTableParser.dropTablePartitions(sql);
		if (dropsql != null) {
			return dropsql;
		}
		String trucatesql = TruncateTableParser.truncatePartitions(sql);
		if (trucatesql != null) {
			return trucatesql;
		}
		String cretatesql = CreateTableParser.parse(sql);
		if (cretatesql != null) {
			return cretatesql;
		}

		String re = spacemaybe + "select" + space + all + space + "from" + space + "[A-Za-z0-9_]+" + space + all;
		String regex = BEGIN + "(" + re + ")" + END;
		StringBuffer sb = new StringBuffer();
		Pattern p = Pattern.compile(regex, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(sql);
		int index = 0;
		// each marked select is rewritten and wrapped as a pushdown subquery
		while (m.find()) {
			String group = m.group(1);
			String r = parserYsql(group, indexAI, alias);
			// Example: two marked selects become "select * from (…) ydb_adapter_pushdown_0_tmp "
			// and "… ydb_adapter_pushdown_1_tmp "; the begin and end markers are part of the match
			// and are consumed.
			String rep = "select * from (" + r + ") ydb_adapter_pushdown_" + index + "_tmp ";
			// quoteReplacement keeps $ and \ in the rewritten SQL literal instead of group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
			index++;
		}
		// Copies the text after the last match; text between matches was already copied by
		// appendReplacement.
		m.appendTail(sb);
		return sb.toString();
	}

}
