/*
 * Reports storage statistics for each partition of one table. Partition names come from
 * PartitionStatReader in the map's insertion order, and each one is resolved to an HDFS path
 * through PartitionPath. For each partition it measures total bytes, the number of ydb_* entries
 * one level down, and the number of direct children, and derives averages from them. One row per
 * partition goes into result.rows, keyed by the column names that the parser declared. Failures on
 * a single partition are logged and that partition gets zeroes. Any other failure is logged and
 * swallowed.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.Adapter.MdrillInfo;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

final class PartitionStatsTask implements Runnable {
	final String tablename;
	final MdrillInfo result;
	
	PartitionStatsTask(String tablename, MdrillInfo result){
		this.tablename=tablename;
		this.result=result;
	}
	
	public void run() {
		 
	try{
		LinkedHashMap<String,String> tables=PartitionStatReader.listPartitions(
				tablename);
		if(tables!=null){
			if(tables.size()>0){
				// One FileSystem handle is fetched once and reused for every partition.
				FileSystem fs = HadoopUtil
						.getFs(UniqConfig.INSTANCE().getConfCache());
				
				for(Map.Entry<String, String> ent:tables.entrySet()){
					HashMap<String,String> flds=new HashMap<String,String>();
					flds.put("result", ent.getKey());
					String partionpath=PartitionPath.partitionPath(
							tablename,ent.getKey());
					Long pcount=0L;
					Long segcount=0L;
					Long psize=0L;
					try{
						psize=HadoopUtil.duSize(fs, new Path(partionpath));
						// Counts entries named ydb_* inside each child directory of the partition,
						// not at the partition's top level.
						FileStatus[] fss=fs.globStatus(new Path(partionpath,"*/ydb_*"));
						if(fss!=null){
							segcount=(long) fss.length;
						}
						// pcount is the number of direct children of the partition path.
						fss=fs.globStatus(new Path(partionpath,"*"));
						if(fss!=null){
							pcount=(long) fss.length;
						}
					}catch(Throwable e){
						ShowPartitionsParser.logger.error("duSize "+partionpath, e);
						// psize is reset even if duSize succeeded and a later glob failed.
						// segcount may still keep a value set before the failure.
						psize=0L;
					}
					flds.put("psize", String.valueOf(psize));
					// Integer division truncates: 3758096384 bytes (3.5 GiB) gives 3.
					flds.put("psize_gb", String.valueOf(psize/1024/1024/1024));
					flds.put("seg_cnt", String.valueOf(segcount));
					flds.put("pcount", String.valueOf(pcount));
					// Guards the divisions below; with no children every average is reported as 0.
					if(pcount>0){
						flds.put("seg_cnt_avg", String.valueOf(segcount/pcount));
						flds.put("psize_avg", String.valueOf(psize/pcount));
						// The gigabyte figure is truncated before it is divided. For example, 5
						// GiB over 2 children gives 5/2 = 2, while psize_avg stays an exact floor
						// in bytes.
						flds.put("psize_gb_avg", String.valueOf(psize/1024/1024/1024/pcount));
					}else{
						flds.put("seg_cnt_avg", String.valueOf(0));
						flds.put("psize_avg", String.valueOf(0));
						flds.put("psize_gb_avg", String.valueOf(0));
					}
					flds.put("partion_path", partionpath);
					result.rows.add(flds);
				}
			}
		}
	}catch(Throwable e){
		ShowPartitionsParser.logger.error("show partions ", e);
	}

	}
}
