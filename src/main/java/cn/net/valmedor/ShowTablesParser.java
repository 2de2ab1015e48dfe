/*
 * Handles "show tables" in two stages. rewriteShowTables wraps any "show tables ..." statement in
 * pushdown markers and keeps the text after "tables". parseShowTables accepts only input that is,
 * as a whole, such a marked statement between the configured begin and end text. It returns a
 * descriptor with three columns, or seven when "detail" appears, and its ShowTablesTask lists the
 * tables later.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.Adapter.MdrillInfo;
import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 标准Spark-SQL下例如show tables 文件
 *
 */
public class ShowTablesParser {

	/**
	 * This logger shares its name with the other parsers, and ShowTablesTask logs through this
	 * field.
	 */
	public static final Logger logger = Logger.getLogger("zalsaza.CreateTableParser");

	public static void main(String[] args) {
		System.out.println(rewriteShowTables("show tables abc"));
	}

	/**
	 * Returns null unless the anchored pattern matches. main's "show tables abc" comes back
	 * marked, with " abc" kept after "show tables".
	 */
	public static String rewriteShowTables(String ss) {
		//show tables xx
		if(ss.toLowerCase().indexOf("show")>=0&&ss.toLowerCase().indexOf("tables")>=0){
			StringBuffer sb=new StringBuffer();
			boolean flag=false;
			String patternstr = "^("+SqlAdapter.spacemaybe+"show"+SqlAdapter.space+"tables)("+SqlAdapter.all+"$)";
			int regexpoptions = Pattern.DOTALL|Pattern.CASE_INSENSITIVE;
			Pattern replacepattern = Pattern.compile(patternstr,regexpoptions);
			Matcher m = replacepattern.matcher(ss);
			while(m.find())
			{
				flag=true;
				// quoteReplacement copies any $ or backslash in the trailing text literally
				// instead of reading it as a group reference.
				m.appendReplacement(sb, 
						Matcher.quoteReplacement("/*ydb.pushdown('->')*/ show tables "+m.group(2)+" /*('<-')pushdown.ydb*/"));
			}
			m.appendTail(sb);
			if(flag){
				return sb.toString();
			}
		}	
		return null;
	}
	
	
	public static MdrillInfo parseShowTables(String ss) {
		//show tables xx
		if(ss.toLowerCase().indexOf("show")>=0&&ss.toLowerCase().indexOf("tables")>=0){
			String ydbsqlbegin=UniqConfig.INSTANCE().YSQLBegin();
			String ydbsqlend=UniqConfig.INSTANCE().YSQLEnd();
			String patternstr = ydbsqlbegin+"("+SqlAdapter.spacemaybe+"show"+SqlAdapter.space+"tables"+SqlAdapter.all+")"+ydbsqlend;
			// The check is case-sensitive on the raw text, markers included, and requires an index
			// above 0, so "detail" at position 0 does not count.
			boolean isDetail=ss.indexOf("detail")>0;
			int regexpoptions = Pattern.DOTALL|Pattern.CASE_INSENSITIVE;
			Pattern datacommandpattern = Pattern.compile(patternstr,regexpoptions);
			Matcher em = datacommandpattern.matcher(ss);
			// matches() requires the whole input to be the marked statement. Text outside the
			// markers causes a null return.
			if (em.matches()) {			
				try{
					MdrillInfo result = new MdrillInfo();
					result.cmdType="data";
					result.validate=true;
					result.columnName.add("tableName");
					result.columnName.add("isTemporary");
					result.columnName.add("tableType");
					// The four detail columns are added in the same order to both lists so that
					// names and types stay paired.
					if(isDetail){
						result.columnName.add("tablesize");
						result.columnName.add("tablesizegb");
						result.columnName.add("tablepath");
						result.columnName.add("schemapath");
					}
		
					result.columnType.add("string");
					result.columnType.add("boolean");
					result.columnType.add("string");
					if(isDetail){
						result.columnType.add("bigint");
						result.columnType.add("bigint");
						result.columnType.add("string");
						result.columnType.add("string");
					}
					// The task gets the full original text and scans it for "ydbonly" and
					// "hiveonly" to decide which sources to list.
					result.mkrows=new ShowTablesTask(ss,
							result,isDetail);
					
					 
					return result;
				}catch(Throwable e){
					logger.error("show tables", e);
				}
			}
		}
		return null;
	}	
}
