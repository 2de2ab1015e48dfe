/*
 * Handles DESC in two ways. rewriteDesc rewrites a plain "desc T" when T is cached. describeTable
 * answers a DESC found between the YSQLBegin and YSQLEnd markers with an MdrillInfo of three
 * string columns, whose rows PartitionRowsLoader fills in later.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.Adapter;
import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DescParser {
	
	public static final Logger log = Logger.getLogger("zalsaza.CreateTableParser");
	
	
	
	public static void main(String[] args) {
		// Sample call; it prints null unless ydb_example_shu is cached.
		System.out.println(DescParser.rewriteDesc("desc ydb_example_shu"));
	}
	
	
    public static String rewriteDesc(String sqlLine) {
    	String sqllowercase = sqlLine.toLowerCase();
    	if(sqllowercase.indexOf("desc")>=0) { 
    		StringBuffer task_hql_sb = new StringBuffer();
    	    boolean isreplaced = false;
    	    
    		String patternstr = "^"+SqlAdapter.spacemaybe +"desc"+SqlAdapter.space+"([A-Za-z0-9_]+)"+SqlAdapter.spacemaybe+"("+SqlAdapter.all+"$)";
    		
    		
    		Pattern pattern = Pattern.compile(patternstr, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    		Matcher matcher = pattern.matcher(sqlLine);	    			
    		while(matcher.find()){
    			
    			
    			// Even a matching statement is left alone, and null returned, unless
    			// CacheExistenceChecker reports the table as cached.
    			boolean e = CacheExistenceChecker.isPartitionCached(matcher.group(1));
    			if(e){
    				isreplaced = true;
    				// The "hiveonly" test is case-sensitive, although the pattern is not; when it
    				// hits, the trailing text is dropped and a plain desc is emitted. No
    				// quoteReplacement is needed, since the name holds only letters, digits and
    				// underscores.
    				if(matcher.group(2).indexOf("hiveonly")>=0){
    					matcher.appendReplacement(task_hql_sb, "desc "+matcher.group(1)+" ");
    				}else{
    					matcher.appendReplacement(task_hql_sb, "/*ydb.pushdown('->')*/ desc "+matcher.group(1)+"  /*('<-')pushdown.ydb*/");
    				}
    			}
    		}
        	matcher.appendTail(task_hql_sb);    				        
        	if(isreplaced){
        		return task_hql_sb.toString();
        	}	
    	}
    	
    	
    	return null;
    }
    
    public static Adapter.MdrillInfo describeTable(String sql)
    {
      if (sql.toLowerCase().indexOf("desc") >= 0)
      {
        String YSQLBegin = UniqConfig.INSTANCE().YSQLBegin();
        String YSQLEnd = UniqConfig.INSTANCE().YSQLEnd();

        Pattern lpattern = Pattern.compile(YSQLBegin + "(" + SqlAdapter.spacemaybe + "desc" + SqlAdapter.space + "[A-Za-z0-9_]+" + SqlAdapter.all + ")" + YSQLEnd, 34);
        Matcher lsm = lpattern.matcher(sql);
        while (lsm.find()) {
          String partitioncreatesql = lsm.group(1);

          // Only a bare "desc T" inside the markers is accepted. With trailing words the loop
          // moves on to the next marked block, and null comes back when none fits.
          Pattern spartcreatim1 = Pattern.compile(SqlAdapter.spacemaybe + "desc" + SqlAdapter.space + "([A-Za-z0-9_]+)" + SqlAdapter.spacemaybe + "$", 34);
          Matcher sm1 = spartcreatim1.matcher(partitioncreatesql);
          if (sm1.find()) {
            String tb = sm1.group(1);

            Adapter.MdrillInfo info = new Adapter.MdrillInfo();
            info.cmdType = "data";
            info.validate = true;
            info.columnName.add("col_name");
            info.columnName.add("data_type");
            info.columnName.add("comment");
            info.columnType.add("string");
            info.columnType.add("string");
            info.columnType.add("string");

            // The info is returned with no rows yet; rows are added to info.rows only when mkrows
            // is run.
            info.mkrows = new PartitionRowsLoader(tb, info);

            return info;
          }

        }

      }

      return null;
    }
    

    
}
