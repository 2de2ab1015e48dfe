/*
 * Handles "show partitions" in two stages. rewriteShowPartitions turns a user statement into one
 * of two forms, but only if the table is cached: a plain Hive form, or a pushdown-marked form that
 * uses the word "partions". parseShowPartitions later recognises that marked form between the
 * configured YSQLBegin and YSQLEnd text. It returns a nine-column descriptor whose
 * PartitionStatsTask fills in the rows.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.Adapter.MdrillInfo;
import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 标准Spark-SQL下例如show partitions 文件
 *
 */
public class ShowPartitionsParser {

	/**
	 * The logger name matches the other parsers; PartitionStatsTask also logs through this field.
	 */
	public static final Logger logger = Logger.getLogger("zalsaza.CreateTableParser");

	public static void main(String[] args) {
		System.out.println(rewriteShowPartitions("show partitions ydb_example_shu hiveonly"));
	}	
	
	
	/**
	 * Returns null when a keyword is absent, when the pattern does not match, or when the table is
	 * not cached.
	 */
	public static String rewriteShowPartitions(String ss) {
		//show partions xx
		if(ss.toLowerCase().indexOf("show")>=0&&ss.toLowerCase().indexOf("partitions")>=0){
			StringBuffer sb=new StringBuffer();
			boolean flag=false;
			// The pattern is anchored at ^ and its last group runs to $, so find can succeed at
			// most once and the match covers the whole input.
			String patternstr = "^"+SqlAdapter.spacemaybe+"show"+SqlAdapter.space+"partitions"+SqlAdapter.space+"([A-Za-z0-9_]+)"+SqlAdapter.spacemaybe+"("+SqlAdapter.all+"$)";
			int regexpoptions = Pattern.DOTALL|Pattern.CASE_INSENSITIVE;
			Pattern replacepattern = Pattern.compile(patternstr,regexpoptions);
			Matcher m = replacepattern.matcher(ss);
			while(m.find())
			{
				//保证有几个表并且表都是缓存起来的
				if(CacheExistenceChecker.isPartitionCached(
						m.group(1))){
					flag=true;
					// The entire match is replaced, so the trailing words are dropped. main's
					// "show partitions ydb_example_shu hiveonly" becomes "show partitions
					// ydb_example_shu " when the table is cached.
					if(m.group(2).indexOf("hiveonly")>=0){
						m.appendReplacement(sb, "show partitions "+m.group(1)+" ");
					}else{
						// The marked form also discards the trailing text. Only the table name
						// carries over into "show partions T".
						m.appendReplacement(sb, 
							"/*ydb.pushdown('->')*/ show partions "+m.group(1)+"  /*('<-')pushdown.ydb*/");
					}
				}
			}
			m.appendTail(sb);
			// If the table was not cached, flag stays false and null is returned, even though sb
			// holds a copy of the input.
			if(flag){
				return sb.toString();
			}
		}	
		return null;
	}
	
	public static MdrillInfo parseShowPartitions(String ss) {
		//show partions xx
		if(ss.toLowerCase().indexOf("show")>=0&&ss.toLowerCase().indexOf("partions")>=0){
			String ydbsqlbegin=UniqConfig.INSTANCE().YSQLBegin();
			String ydbsqlend=UniqConfig.INSTANCE().YSQLEnd();
			// The configured begin and end strings are joined into the pattern raw, so any regex
			// metacharacters in them take effect as regex syntax.
			String patternstr = ydbsqlbegin+"("+SqlAdapter.spacemaybe+"show"+SqlAdapter.space+"partions"+SqlAdapter.space+"[A-Za-z0-9_]+"+SqlAdapter.all+")"+ydbsqlend;
			int regexpoptions = Pattern.DOTALL|Pattern.CASE_INSENSITIVE;
			Pattern datacommandpattern = Pattern.compile(patternstr,regexpoptions);
			Matcher em = datacommandpattern.matcher(ss);
			while (em.find()) {
				String sql = em.group(1);
				// Only whitespace may follow the table name. If other text follows, pm fails and
				// the loop moves on to the next marked block.
				String partitionsqlstr=SqlAdapter.spacemaybe+"show"+SqlAdapter.space+"partions"+SqlAdapter.space+"([A-Za-z0-9_]+)"+SqlAdapter.spacemaybe+"$";
				Pattern pp= Pattern.compile(partitionsqlstr, regexpoptions);
				Matcher pm = pp.matcher(sql);
				if(pm.find()){
					String tablename=pm.group(1);
					MdrillInfo result = new MdrillInfo();
					result.cmdType="data";
					result.validate=true;
					// columnName and columnType are parallel lists, so the nine names here must
					// stay aligned, position by position, with the nine types below.
					result.columnName.add("result");
					result.columnName.add("pcount");
					result.columnName.add("psize");
					result.columnName.add("psize_gb");
					result.columnName.add("psize_avg");
					result.columnName.add("psize_gb_avg");
					result.columnName.add("seg_cnt");
					result.columnName.add("seg_cnt_avg");
					result.columnName.add("partion_path");

					result.columnType.add("string");
					result.columnType.add("bigint");
					result.columnType.add("bigint");
					result.columnType.add("bigint");
					result.columnType.add("bigint");
					result.columnType.add("bigint");
					result.columnType.add("bigint");
					result.columnType.add("bigint");
					result.columnType.add("string");
					// The task fills the rows later, using map keys that equal these column names.
					result.mkrows=new PartitionStatsTask(tablename,result);
					
					return result;
					
				}
				
			}
		}	
		
		// Null is returned when no marked block holds a bare "show partions T".
		return null;
	}
}
