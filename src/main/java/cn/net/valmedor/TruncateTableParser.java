/*
 * Handles TRUNCATE TABLE the way DropTableParser handles DROP. rewriteTruncateTable wraps
 * "truncate table T ..." in the pushdown markers when T is cached. truncatePartitions finds a
 * truncate between the YSQLBegin and YSQLEnd markers and calls Delayer.delay for a partition list
 * or the whole table. It returns the ydb_create carrier DDL with the statement in ydb.create.sql.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TruncateTableParser {
	public static final Logger log = Logger.getLogger("zalsaza.TruncateTableParser");

	public static void main(String[] args) {
		// Sample call; it prints null unless table dd is cached.
		System.out.println(TruncateTableParser.rewriteTruncateTable("truncate table dd partions"));
	}
	
	
    public static String rewriteTruncateTable(String sqlLine) {
    	String sqllowercase = sqlLine.toLowerCase();
    	if(sqllowercase.indexOf("truncate")>=0 && sqllowercase.indexOf("table")>=0) { 
    		StringBuffer task_hql_sb = new StringBuffer();
    	    boolean isreplaced = false;
    	    
    		String patternstr = "^"+SqlAdapter.spacemaybe +"truncate"+SqlAdapter.space+"table"+SqlAdapter.space+"([A-Za-z0-9_]+)"+SqlAdapter.spacemaybe+"("+SqlAdapter.all+"$)";
    		
    		
    		Pattern pattern = Pattern.compile(patternstr, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    		Matcher matcher = pattern.matcher(sqlLine);	    			
    		while(matcher.find()){
    			
    			
    			// When the table is not cached there is no rewrite, and the method returns null.
    			boolean e = CacheExistenceChecker.isPartitionCached(matcher.group(1));
    			if(e){
    				isreplaced = true;
    				
    				// Group 2 keeps everything after the table name; quoteReplacement keeps any $
    				// or \ in it literal.
    				matcher.appendReplacement(task_hql_sb, Matcher.quoteReplacement("/*ydb.pushdown('->')*/ truncate table "+matcher.group(1)+" "+matcher.group(2)+" /*('<-')pushdown.ydb*/"));
    			}
    		}
        	matcher.appendTail(task_hql_sb);    				        
        	if(isreplaced){
        		return task_hql_sb.toString();
        	}	
    	}
    	
    	
    	return null;
    }

    public static String truncatePartitions(String sql)
    {
      try {
        if (sql.toLowerCase().indexOf("truncate") >= 0 && sql.toLowerCase().indexOf("table") >= 0)
        {
          String YSQLBegin = UniqConfig.INSTANCE().YSQLBegin();
          String YSQLEnd = UniqConfig.INSTANCE().YSQLEnd();

          // Flag 34 is DOTALL plus CASE_INSENSITIVE. The marker values are used as regex text, not
          // quoted.
          Pattern lpattern = Pattern.compile(YSQLBegin + "(" + SqlAdapter.spacemaybe + "truncate" + SqlAdapter.space + "table" + SqlAdapter.space + "[A-Za-z0-9_]+" + SqlAdapter.all + ")" + YSQLEnd, 34);
          Matcher lsm = lpattern.matcher(sql);
          while (lsm.find()) {
            String partitioncreatesql = lsm.group(1);

            // The partition form is tried first. For "truncate table dd partions a,b", tb is "dd"
            // and the list is the letters, digits, underscores and commas after "partions"; that
            // run may be empty.
            Pattern spartcreatim1 = Pattern.compile(SqlAdapter.spacemaybe + "truncate" + SqlAdapter.space + "table" + SqlAdapter.space + "([A-Za-z0-9_]+)" + SqlAdapter.space + "partions" + SqlAdapter.space + "(([A-Za-z0-9_,]*))" + SqlAdapter.all, 34);
            Matcher sm1 = spartcreatim1.matcher(partitioncreatesql);
            if (sm1.find()) {
              String tb = sm1.group(1);
              String par = sm1.group(2);

              if ((par == null) || (par.isEmpty())) {
                // An empty list becomes the placeholder name, so Delayer.delay gets a non-empty
                // partition string.
                par = "ydb_nothing_delete";
              }

              try
              {
                // Delayer.delay runs at parse time, before the carrier is returned. An
                // interruption is wrapped in IOException and rethrown undeclared by sneakyThrow.
                Delayer.delay(tb, partitioncreatesql, false, par);
              }
              catch (InterruptedException e) {
                throw new IOException(e);
              }

              String sqladapter = "CREATE external table  if not exists ydb_create(r array< string>) STORED BY 'cn.net.zalsaza.ydb.handle.YDBMapStorageHandler' TBLPROPERTIES(";
              sqladapter = sqladapter + "\"ya100.handler.table.name\"=\"ydb_create\",";
              sqladapter = sqladapter + "\"ydb.create.sql\"=\"" + URLEncoder.encode(StringUtils.cutForLog1024(partitioncreatesql), 
                "utf-8") + "\"";

              sqladapter = sqladapter + "\t) ";

              log.info("sql adapter:" + sqladapter + "\t" + partitioncreatesql);
              return sqladapter;
            }

            // The whole-table form allows nothing after the name. Other trailing text makes both
            // forms fail, and the loop moves to the next marked block.
            Pattern spartcreatim0 = Pattern.compile(SqlAdapter.spacemaybe + "truncate" + SqlAdapter.space + "table" + SqlAdapter.space + "([A-Za-z0-9_]+)" + SqlAdapter.spacemaybe + "$", 34);
            Matcher sm0 = spartcreatim0.matcher(partitioncreatesql);
            if (sm0.find()) {
              String tb = sm0.group(1);
              try
              {
                // Both truncate forms pass false, unlike the whole-table drop, which passes true.
                // This form passes no partition list.
                Delayer.delay(tb, partitioncreatesql, false, null);
              }
              catch (InterruptedException e) {
                throw new IOException(e);
              }

              String sqladapter = "CREATE external table  if not exists ydb_create(r array< string>) STORED BY 'cn.net.zalsaza.ydb.handle.YDBMapStorageHandler' TBLPROPERTIES(";
              sqladapter = sqladapter + "\"ya100.handler.table.name\"=\"ydb_create\",";
              sqladapter = sqladapter + "\"ydb.create.sql\"=\"" + URLEncoder.encode(StringUtils.cutForLog1024(partitioncreatesql), 
                "utf-8") + "\"";

              sqladapter = sqladapter + "\t) ";

              log.info("sql adapter:" + sqladapter + "\t" + partitioncreatesql);
              return sqladapter;
            }

          }

        }

        return null;
      } catch (Throwable t) {
        // Checked exceptions, including the IOException above, reach the caller unwrapped.
        throw sneakyThrow(t);
      }
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Erased cast: the original throwable is thrown, and T is inferred as RuntimeException at
      // the call site.
      throw (T) thrown;
    }
    
}
