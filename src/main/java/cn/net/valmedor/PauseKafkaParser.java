/*
 * Rewrites "pause kafka N" into a pushdown count over y_system_log whose ydbkv conditions carry
 * the pause flag and N seconds; any other input gives null.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PauseKafkaParser {
	
	public static final Logger log = Logger.getLogger("zalsaza.DropTableParser");
	
	public static void main(String[] args)
	  {
	    System.out.println(PauseKafkaParser.rewritePauseKafka("pause kafka 3600"));
	  }

	public static String rewritePauseKafka(String sqlLine)
	  {
	    String sqllowercase = sqlLine.toLowerCase();
	    if ((sqllowercase.indexOf("pause") >= 0) && (sqllowercase.indexOf("kafka") >= 0))
	    {
	      StringBuffer task_hql_sb = new StringBuffer();
	      boolean isreplaced = false;
	      // N is any run of letters, digits and underscores and is not checked to be numeric. Any
	      // words after N make the match fail.
	      String patternstr = "^" + SqlAdapter.spacemaybe + "pause" + SqlAdapter.space +"kafka"+ SqlAdapter.space+"([A-Za-z0-9_]+)"+SqlAdapter.spacemaybe+"$";

	      Pattern pattern = Pattern.compile(patternstr, 34);
	      
	      Matcher matcher = pattern.matcher(sqlLine);
	      while (matcher.find()) {
	        isreplaced = true;	        
	        // For example, "pause kafka 3600" gives ydbkv='ydb.reader.pause.secs:3600'. N cannot
	        // contain $ or \, so the replacement needs no quoting.
	        matcher.appendReplacement(task_hql_sb, "/*ydb.pushdown('->')*/ select count(*) from y_system_log where ydbkv='ydb.reader.pause:true' and ydbkv='ydb.reader.pause.secs:"+matcher.group(1)+"'"+
	          "  /*('<-')pushdown.ydb*/");
	
	      }
	
	      matcher.appendTail(task_hql_sb);
	      if (isreplaced)
	        return task_hql_sb.toString();
	    }
	    return null;
	  }
}
