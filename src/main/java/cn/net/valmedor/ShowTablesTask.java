/*
 * Builds the table listing by merging two sources. One is Hive's own "show tables" run through
 * BrocastInParser.execHive; the other is the table list from PartitionStatReader. Tables from the
 * second source come first and are tagged hiveandydb when Hive also reports them, otherwise
 * ydbonly. Hive tables not yet listed follow, tagged hiveonly. The words "ydbonly" and "hiveonly"
 * in the statement each skip one source. With isDetail, ydb rows also carry size and paths.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.Adapter.MdrillInfo;
import cn.net.zalsaza.ydb.handle.adapter.BrocastInParser;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

final class ShowTablesTask implements Runnable {
	final String sql;
	final MdrillInfo result;
	final boolean isDetail;
	
	ShowTablesTask(String sql, MdrillInfo result,
			boolean isDetail){
		this.sql=sql;
		this.result=result;
		this.isDetail=isDetail;
	}
	
	public void run() {
		 
		try{
			HashMap<String,String> ydbedtables=new HashMap<String,String>();
			ArrayList<Object[]> hiveTablesA=null;
			// A running counter stored as map values. Only the keys of those maps are ever read.
			int iredx=0;
			// indexOf <= 0 treats a word at position 0 the same as a missing one, so Hive is
			// queried unless "ydbonly" appears later in the text.
			if(sql.indexOf("ydbonly")<=0){
				//hive or hivemdrill
				hiveTablesA=BrocastInParser.execHive(result.hiveFormkRows,
						"show tables",1024000);
				if(hiveTablesA!=null){
					for(Object[] os:hiveTablesA){
						// Column 0 of each Hive row is taken as the table name. These names only
						// decide the hiveandydb tag.
						ydbedtables.put(String.valueOf(os[0]), String.valueOf(iredx++));
					}
				}
			}
			HashMap<String,String> alltables=new HashMap<String,String>();
			if(sql.indexOf("hiveonly")<=0){
				String[] tablesA=PartitionStatReader.listTables();
				if(tablesA!=null&&tablesA.length>0){
					FileSystem fs = HadoopUtil
							.getFs(UniqConfig.INSTANCE().getConfCache());
					for(String t:tablesA){
						alltables.put(t, String.valueOf(iredx++));
						HashMap<String,String> flds=new HashMap<String,String>();
						flds.put("tableName", t);
						flds.put("isTemporary", "false");
						// If Hive was skipped, ydbedtables is empty, so every table here is tagged
						// ydbonly.
						flds.put("tableType", ydbedtables.containsKey(t)?
								"hiveandydb":"ydbonly");
						
						if(isDetail){
							String patitiongrandpath=PartitionPath.tablePath(t);
							Long psize=0L;
							try{
								 // If the size cannot be read, psize stays 0 and the row is still
								 // emitted.
								 psize=HadoopUtil.duSize(fs, new Path(patitiongrandpath));
							}catch(Throwable e){
								ShowTablesParser.logger.error("duSize "+patitiongrandpath, e);
							}
							flds.put("tablesize", String.valueOf(psize));
							// Truncated to whole GiB: 1610612736 bytes gives 1.
							flds.put("tablesizegb", String.valueOf(psize/1024/1024/1024));
							flds.put("tablepath", patitiongrandpath);
							flds.put("schemapath", 
									CachePathResolver.schemaPath(t));
						}
						result.rows.add(flds);
					}
				}
			}
			if(sql.indexOf("ydbonly")<=0){
				if(hiveTablesA!=null){
					for(Object[] os:hiveTablesA){
						String tn=String.valueOf(os[0]);
						if(alltables.containsKey(tn)){
							continue;
						}
						alltables.put(tn, String.valueOf(iredx++));
						HashMap<String,String> flds=new HashMap<String,String>();
						flds.put("tableName", tn);
						// Column 1 of the Hive row is reported as the temporary flag.
						flds.put("isTemporary", String.valueOf(os[1]));
						flds.put("tableType", "hiveonly");
						
						if(isDetail){
							flds.put("tablesize", String.valueOf(0));
							flds.put("tablesizegb", String.valueOf(0));
							// Placeholder values keep the detail columns filled for tables that
							// have no ydb storage path.
							flds.put("tablepath", "hive");
							flds.put("schemapath", 
									"hive");
						}
						result.rows.add(flds);
					}
				}
			}			
		}catch(Exception e){
			ShowTablesParser.logger.error("show tables", e);
		}
	}
}
