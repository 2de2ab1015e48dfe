/*
 * Turns "delete from T where C" into a pushdown count query over T that adds
 * ydbkv='ydb.delete.query:true' to the condition; any other input gives null.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DeleteParser {
	
	public static final Logger log = Logger.getLogger("zalsaza.DropTableParser");
	
	public static void main(String[] args) {
		System.out.println(DeleteParser.rewriteDeleteToCount("delete from MyClass where id=1"));
	}

	public static String rewriteDeleteToCount(String sqlLine) {
	    String sqllowercase = sqlLine.toLowerCase();
	    if ((sqllowercase.indexOf("delete") >= 0) && (sqllowercase.indexOf("from") >= 0))
	    {
	      StringBuffer task_hql_sb = new StringBuffer();
	      boolean isreplaced = false;
	      // The where clause is required, so a delete without one returns null. Flag 34 is DOTALL
	      // plus CASE_INSENSITIVE.
	      String patternstr = "^" + SqlAdapter.spacemaybe + "delete" + SqlAdapter.space +"from"+ SqlAdapter.space+"([A-Za-z0-9_]+)"+SqlAdapter.space+"where"+SqlAdapter.space+"(" + SqlAdapter.all + "$)";

	      Pattern pattern = Pattern.compile(patternstr, 34);
	      
	      Matcher matcher = pattern.matcher(sqlLine);
	      while (matcher.find()) {
	        isreplaced = true;	        
	        // C is wrapped in parentheses so that an OR inside it cannot escape the added AND. For
	        // example, "delete from MyClass where id=1" yields the condition "(id=1) and
	        // ydbkv='ydb.delete.query:true'".
	        matcher.appendReplacement(task_hql_sb, Matcher.quoteReplacement("/*ydb.pushdown('->')*/ select count(*) from "+matcher.group(1)+" where ("+matcher.group(2)+") and  ydbkv='ydb.delete.query:true'"+
	          "  /*('<-')pushdown.ydb*/"));
	
	      }
	
	      matcher.appendTail(task_hql_sb);
	      if (isreplaced)
	        return task_hql_sb.toString();
	    }
	    return null;
	}
}
