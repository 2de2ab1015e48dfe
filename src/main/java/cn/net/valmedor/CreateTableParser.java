/*
 * Rewrites a CREATE statement into other SQL text, and returns null when the input is not the
 * statement a method looks for. The two rewrite methods turn "create ydbtable X" into "create
 * table X": one wraps it in the pushdown markers and one does not. convertCreateSql instead finds
 * a CREATE TABLE between the configured YSQLBegin and YSQLEnd markers and checks it with
 * CreateSqlValidator. It then returns a carrier CREATE EXTERNAL TABLE for ydb_create whose
 * ydb.create.sql property holds the URL-encoded statement; parse calls it and then calls
 * IndexSchema.purger() when a carrier came back.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CreateTableParser {
	public static final Logger log = Logger.getLogger("zalsaza.CreateTableParser");
	
	
    public static String rewriteCreatePushdown(String sqlLine) {
    
    	String sqllowercase = sqlLine.toLowerCase();
    	
    	// The substring test only filters cheaply before the regex is compiled; the anchored
    	// pattern decides. Without MULTILINE, ^ matches only at the start of input, so the loop
    	// replaces at most once. quoteReplacement keeps any $ or \ in the user's SQL literal.
    	if(sqllowercase.indexOf("create")>=0 && sqllowercase.indexOf("ydbtable")>=0) { 
    		StringBuffer task_hql_sb = new StringBuffer();
    	    boolean isreplaced = false;
    	    
    		String patternstr = "^("+SqlAdapter.spacemaybe +"create"+SqlAdapter.space+"ydbtable"+SqlAdapter.space+")("+SqlAdapter.all+"$)";
    		
    		Pattern pattern = Pattern.compile(patternstr, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    		Matcher matcher = pattern.matcher(sqlLine);	    			
    		while(matcher.find()){
    			isreplaced = true;
    			matcher.appendReplacement(task_hql_sb, Matcher.quoteReplacement("/*ydb.pushdown('->')*/ create table " +matcher.group(2)+" /*('<-')pushdown.ydb*/"));
    		}
        	matcher.appendTail(task_hql_sb);    				        
        	if(isreplaced){
        		return task_hql_sb.toString();
        	}	
    	}
    	
    	
    	return null;
    }
    
    public static String rewriteCreateTable(String sqlLine) {
    
    	String sqllowercase = sqlLine.toLowerCase();
    	
    	// Same matching as rewriteCreatePushdown, but the result has no pushdown markers and
    	// starts with a blank.
    	if(sqllowercase.indexOf("create")>=0 && sqllowercase.indexOf("ydbtable")>=0) { 
    		StringBuffer task_hql_sb = new StringBuffer();
    	    boolean isreplaced = false;
    	    
    		String patternstr = "^("+SqlAdapter.spacemaybe +"create"+SqlAdapter.space+"ydbtable"+SqlAdapter.space+")("+SqlAdapter.all+"$)";
    		
    		Pattern pattern = Pattern.compile(patternstr, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    		Matcher matcher = pattern.matcher(sqlLine);	    			
    		while(matcher.find()){
    			isreplaced = true;
    			matcher.appendReplacement(task_hql_sb, Matcher.quoteReplacement(" create table " +matcher.group(2)+""));
    		}
        	matcher.appendTail(task_hql_sb);    				        
        	if(isreplaced){
        		return task_hql_sb.toString();
        	}	
    	}
    	
    	
    	return null;
    }

    

    /**
     * SqlAdapter's name for convertCreateSql. The schema is written by the storage handler's hook,
     * which runs in the metastore client's own class loader, so its purger() does not reach this
     * one: the existence this side cached for the name (false, looked up by the validator) is
     * dropped here, before Spark runs the carrier statement.
     */
    public static String parse(String sql) {
        String adapted = convertCreateSql(sql);
        if (adapted != null) {
            // purger() runs only when a carrier came back, so unmatched input does not reach it; a
            // rejected statement has already thrown by now.
            org.apache.solr.schema.IndexSchema.purger();
        }
        return adapted;
    }

    public static String convertCreateSql(String sql)
    {
      try {
        if (sql.toLowerCase().indexOf("create") >= 0 && sql.toLowerCase().indexOf("table") >= 0)
        {
          String YSQLBegin = UniqConfig.INSTANCE().YSQLBegin();
          String YSQLEnd = UniqConfig.INSTANCE().YSQLEnd();

          // Flags 34 are DOTALL (32) plus CASE_INSENSITIVE (2). The IF NOT EXISTS form must be
          // tried first, because the plain pattern below would also match it and take "if" as the
          // table name. YSQLBegin and YSQLEnd are joined into the regex as pattern text, not
          // quoted.
          Pattern lpattern = Pattern.compile(YSQLBegin + "(" + SqlAdapter.spacemaybe + "create" + SqlAdapter.space + "table" + SqlAdapter.space + "if" + SqlAdapter.space + "not" + SqlAdapter.space + "exists" + SqlAdapter.space + "[A-Za-z0-9_]+" + SqlAdapter.all + ")" + YSQLEnd, 34);
          Matcher lsm = lpattern.matcher(sql);
          if (lsm.find()) {
            String partitioncreatesql = lsm.group(1);

            // The IF NOT EXISTS prefix is collapsed to "create table " before validation. The
            // validator learns which form the statement came from through its third argument:
            // false here, true for the plain form below.
            partitioncreatesql = partitioncreatesql.replaceAll("(?i)create" + SqlAdapter.space + "table" + SqlAdapter.space + "if" + SqlAdapter.space + "not" + SqlAdapter.space + "exists" + SqlAdapter.space, "create table ");

            StringBuffer msg = new StringBuffer();
            if (CreateSqlValidator.validate(partitioncreatesql, msg, false)) {
              String sqladapter = "CREATE external table  if not exists ydb_create(r array< string>) STORED BY 'cn.net.zalsaza.ydb.handle.YDBMapStorageHandler' TBLPROPERTIES(";
              sqladapter = sqladapter + "\"ya100.handler.table.name\"=\"ydb_create\",";
              // URL-encoding keeps the statement inside the double-quoted property value; for
              // example, a blank becomes "+" and a double quote becomes "%22".
              sqladapter = sqladapter + "\"ydb.create.sql\"=\"" + URLEncoder.encode(partitioncreatesql, 
                "utf-8") + "\"";

              sqladapter = sqladapter + "\t) ";

              log.info("sql adapter:" + sqladapter + "\t" + partitioncreatesql);
              return sqladapter;
            }
            log.info("sql adapter:" + msg.toString() + "\t" + partitioncreatesql);
            // A failed validation is an error, not a null: the validator's message becomes the
            // exception text.
            throw new RuntimeException(msg.toString());
          }

          Pattern kpattern = Pattern.compile(YSQLBegin + "(" + SqlAdapter.spacemaybe + "create" + SqlAdapter.space + "table" + SqlAdapter.space + "[A-Za-z0-9_]+" + SqlAdapter.all + ")" + YSQLEnd, 34);
          Matcher ksm = kpattern.matcher(sql);
          if (ksm.find()) {
            String createsql = ksm.group(1);

            StringBuffer msg = new StringBuffer();
            if (CreateSqlValidator.validate(createsql, msg, true)) {
              String sqladapter = "CREATE external table  if not exists ydb_create(r array< string>) STORED BY 'cn.net.zalsaza.ydb.handle.YDBMapStorageHandler' TBLPROPERTIES(";
              sqladapter = sqladapter + "\"ya100.handler.table.name\"=\"ydb_create\",";
              sqladapter = sqladapter + "\"ydb.create.sql\"=\"" + URLEncoder.encode(createsql, "utf-8") + "\"";

              sqladapter = sqladapter + "\t) ";

              log.info("sql adapter:" + sqladapter + "\t" + createsql);
              return sqladapter;
            }
            log.info("sql adapter:" + msg.toString() + "\t" + createsql);
            throw new RuntimeException(msg.toString());
          }

        }

        return null;
      } catch (Throwable t) {
        // Checked exceptions, such as the UnsupportedEncodingException that URLEncoder.encode
        // declares, reach the caller unwrapped.
        throw sneakyThrow(t);
      }
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable is thrown unchanged. At the call site T
      // is inferred as RuntimeException, which is why no throws clause is needed.
      throw (T) thrown;
    }
    
}
