/*
 * stripYdbOnly removes a leading "@ydbonly" prefix and returns the rest, or returns null when the
 * prefix is not at the start. In main, the first call gives null, and the second gives the select
 * statement without its prefix.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 标准Spark-SQL下例如@ydbonly 文件
 *
 */
public class YdbOnlyParser {

	/**
	 * Every parser in this package passes this same logger name.
	 */
	public static final Logger logger = Logger.getLogger("zalsaza.CreateTableParser");

	public static void main(String[] args) {
		System.out.println(stripYdbOnly("select Ycount('*',ya100_pipe) from ydb_example_shu"));
		System.out.println(stripYdbOnly("@ydbonly select * from ydb_example_shu where Yfilter('ydb_example_shu','ydbpartion='3000w'',ya100_pipe) limit 10"));
	}
	
	
	public static String stripYdbOnly(String ss) {
		//@ydbonly xx
		if(ss.toLowerCase().indexOf("@ydbonly")>=0){
			StringBuffer sb=new StringBuffer();
			boolean flag=false;
			
			 
			// The pattern is anchored and runs to $, so at most one match covers the whole input,
			// and group 1 is everything after the prefix.
			String patternstr = "^"+SqlAdapter.spacemaybe+"@ydbonly"+SqlAdapter.space+"("+SqlAdapter.all+"$)";
			int regexpoptions = Pattern.DOTALL|Pattern.CASE_INSENSITIVE;
			Pattern replacepattern = Pattern.compile(patternstr,regexpoptions);
			Matcher m = replacepattern.matcher(ss);
			while(m.find())
			{
				flag=true;
				// quoteReplacement copies the remaining SQL literally, including any $ or
				// backslash.
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)));
			}
			m.appendTail(sb);
			if(flag){
				return sb.toString();
			}
		}
		return null;
	}
	
}
