/*
 * routeSql decides how a statement passes through. A gate first checks the force marks and the
 * YDBStandSqlParser setting; if the gate fails, the text is returned unchanged. Inside the gate,
 * text that already has pushdown markers is returned as is. So is text holding a recognised
 * Y-function call on ya100_pipe, or a YSQL(...) call ending in 'segment'. A leading "@hiveonly" is
 * stripped and the rest returned. Anything else gets null.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 语法判定，判断SparkSQL内语法是否合法
 *
 */
public class SqlRouter {

	public static final Logger logger = Logger.getLogger("zalsaza.CreateTableParser");

	public static void main(String[] args) {
		System.out.println(routeSql("select Ycount('*',ya100_pipe) from ydb_example_shu"));
		System.out.println(routeSql("select * from ydb_example_shu where Yfilter('ydb_example_shu','ydbpartion='3000w'',ya100_pipe) limit 10"));
		
	}
	
	public static String routeSql(String sql) {
		// The marks are tested with > 0 and <= 0, so a mark at position 0 counts as absent. The
		// gate opens when the forbid mark is absent and either the open mark is present or the
		// config flag is on.
		if(sql.toLowerCase().indexOf("ydb_force_hiveparentparser_forbid_mark")<=0
				&&((UniqConfig.INSTANCE().YDBStandSqlParser()&&sql.toLowerCase().indexOf("ydb_force_hiveparentparser_open_mark")<=0)||
				(sql.toLowerCase().indexOf("ydb_force_hiveparentparser_open_mark")>0))){
			//已经是权重后的，直接放下去
			if(sql.indexOf("/*ydb.pushdown('->')*/")>=0 || 
				sql.indexOf("/*('<-')pushdown.ydb*/")>=0
				){
				logger.info("pushdown:"+sql);
				return sql;
			}
			
			String lowsql=sql.toLowerCase();
			//匹配yfilter等mdrill关键字
			if(lowsql.indexOf("ya100_pipe")>=0&&
				UniqConfig.INSTANCE().YDBStandSqlParserYA100PIPE()&&
					(lowsql.indexOf(("Yfilter").toLowerCase())>=0
					||lowsql.indexOf(("Ymapping").toLowerCase())>=0
					||lowsql.indexOf(("Ytop10000").toLowerCase())>=0
					||lowsql.indexOf(("Ycombine").toLowerCase())>=0
					||lowsql.indexOf(("Ycount").toLowerCase())>=0
					||lowsql.indexOf(("Ymax").toLowerCase())>=0
					||lowsql.indexOf(("Ysum").toLowerCase())>=0
					||lowsql.indexOf(("Ymin").toLowerCase())>=0
					||lowsql.indexOf(("Yavg").toLowerCase())>=0
					||lowsql.indexOf(("Ymaxstring").toLowerCase())>=0
					||lowsql.indexOf(("Yminstring").toLowerCase())>=0
					)			
				){
				// noquot matches a run with no comma or parenthesis, so it stays within one
				// argument.
				String noquot="[^,\\(\\)]*";
				String quot="[ ]*"+"'"+"[ ]*";
				// otherp consumes any text, commas included, as long as no position in it starts
				// ya100_pipe or one of the four filter-style names.
				String otherp="(((?!(ya100_pipe|Yfilter|Ymapping|Ytop10000|Ycombine)).)*)";
				String spp=""+quot+"("+noquot+")"+quot+"";

				// main's first case matches: name Ycount, first argument '*' in quotes, a comma,
				// empty otherp and noquot, then ya100_pipe and ")". The first argument must be
				// quoted, or find fails.
				String patterstr="(Yfilter|Ymapping|Ytop10000|Ycombine|Ycount|Ymax|Ysum|Ymin|Yavg|Ymaxstring|Yminstring)\\("+spp+","+otherp+noquot+"ya100_pipe"+noquot +"\\)";
				Pattern cp = Pattern.compile(patterstr,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
				Matcher cpm = cp.matcher(sql);
				if(cpm.find()){
					return sql;
				}
			}
			if(lowsql.indexOf("ysql")>=0&&
					UniqConfig.INSTANCE().YDBStandSqlParserYA100PIPE()&&
					lowsql.indexOf(("segment"))>=0
						){
				String quot="[ ]*"+"'"+"[ ]*";
				String otherp="(((?!(ya100_pipe|YSQL|Yfilter|Ymapping|Ytop10000|Ycombine)).)*)";
				String spp=""+quot+otherp+quot+"";
				// The first YSQL argument must be a quoted text starting with "from". The greedy
				// .* lets it run up to a later quote.
				String from=""+quot+""+"[ ]*"+"from"+"[ ]*"+".*"+"[ ]*"+""+quot+"";
				String segment=""+quot+"(segment)"+quot+"";
				String patterstr="YSQL\\("+from+","+spp+","+segment+"\\)";
				Pattern cp = Pattern.compile(patterstr,Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
				Matcher cpm = cp.matcher(sql);
				if(cpm.find()){
					return sql;
				}
			}
			
			
			//处理mdrill独有的sql
			String zsql=sql;
			if(zsql.toLowerCase().indexOf("@hiveonly")>=0){
				StringBuffer sb=new StringBuffer();
				boolean flag=false;
				// "@hiveonly" counts only at the start, after optional space. Elsewhere, flag
				// stays false and the method falls through to null.
				String patternstr = "^"+SqlAdapter.spacemaybe+"@hiveonly"+SqlAdapter.space+"("+SqlAdapter.all+"$)";
				int regexpoptions = Pattern.DOTALL|Pattern.CASE_INSENSITIVE;
				Pattern replacepattern = Pattern.compile(patternstr,regexpoptions);
				Matcher m = replacepattern.matcher(zsql);
				while(m.find())
				{
					//替换操作
					m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)));
					flag=true;
				}
				m.appendTail(sb);
				if(flag){
					return sb.toString();
				}
			}
			// Null here means the statement was inside the gate but no rule claimed it.
			return null;
			
		}else{
			// The gate failed, for example because the forbid mark follows the start of the text,
			// so the SQL is returned untouched.
			logger.info("forbid:"+sql);
			return sql;
		}
	}
}
