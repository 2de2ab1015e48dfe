/*
 * Recognises an export statement and turns it into a deferred job. parseExport matches the text
 * against one anchored regex and pulls out the format, the write mode, the target path and the
 * trailing SQL. It returns a result descriptor whose mkrows is an ExportTask built from those
 * parts, so nothing is executed here. Rows appear only when that task runs. Input that does not
 * match gives null.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.Adapter.MdrillInfo;
import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 标准Spark-SQL下例如export table 文件
 *
 */
public class ExportParser {

	/**
	 * Every parser in this package passes the same logger name, so they all log under one
	 * category.
	 */
	public static final Logger logger = Logger.getLogger("zalsaza.CreateTableParser");

	public static void main(String[] args) {
		ExportParser.parseExport("export text into /data/example/exporttext "
				+ "/*ydb.pushdown('->')*/" + "SELECT usernick, ydb_sex FROM ydb_example_shu "
				+ "WHERE ydbpartion = '3000w' AND ydb_sex = '女' "+"/*('<-')pushdown.ydb*/");
	}
	
	/**
	 * The indexOf test is only a cheap pre-filter; the regex decides. A null ss would throw at
	 * toLowerCase.
	 */
	public static MdrillInfo parseExport(String ss) {
		//export table
		if(ss.toLowerCase().indexOf("export")>=0){
			// export text into /data/exporttext/a 
			String patternstr = "^" + SqlAdapter.spacemaybe
			+ "export"+SqlAdapter.space+"(text|json|txt)"+SqlAdapter.space+"(overwrite|into)"+SqlAdapter.space+"([^\\s]+)"+SqlAdapter.space+"("
			+ SqlAdapter.spacemaybe + SqlAdapter.all + "$)";
			// DOTALL lets the trailing SQL span several lines, and CASE_INSENSITIVE accepts EXPORT
			// or Text.
			int regexpoptions = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
			Pattern datacommandpattern = Pattern.compile(patternstr,
					regexpoptions);
			Matcher em = datacommandpattern.matcher(ss);
			// With main's input, group 1 is "text", group 2 is "into" (so optype is false, meaning
			// append), group 3 is "/data/example/exporttext", and group 4 is the rest, pushdown
			// markers included.
			if (em.matches()) {
				String opformat = em.group(1);
				// True selects SaveMode.Overwrite in ExportTask, and false selects Append.
				boolean optype = em.group(2).toLowerCase().indexOf("overwrite")>=0;
				String exportlocalpath = em.group(3);
				String exportsql = em.group(4);

				try{
					MdrillInfo result = new MdrillInfo();
					result.cmdType="data";
					result.validate=true;
					result.columnName.add("info");
					result.columnType.add("string");
					result.mkrows=new ExportTask(exportsql,
							result,optype,opformat,exportlocalpath);
					return result;
				}catch(Throwable e){
					logger.error("show tables", e);
				}
			}
		}
		// Null means the text is not an export statement, or building the descriptor threw.
		return null;
	}	
}
