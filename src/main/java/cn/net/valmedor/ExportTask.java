/*
 * Runs one export that was prepared by the parser. The SQL is rewritten with SqlAdapter.parser and
 * executed through BrocastInParser.execSpark using the result's hiveFormkRows. The resulting
 * DataFrame is written as JSON or text to the target path, and one "info" row is appended to the
 * shared result. On failure it also appends a row carrying the error location and then rethrows.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.Adapter.MdrillInfo;
import cn.net.zalsaza.ydb.handle.adapter.BrocastInParser;
import cn.net.zalsaza.ydb.handle.adapter.SqlAdapter;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.util.HashMap;

import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.SaveMode;

final class ExportTask implements Runnable {
	final String sql;
	final MdrillInfo result;
	/**
	 * True means overwrite the target path; false means append to it.
	 */
	final boolean optype;
	final String opformat;
	final String exportlocalpath;
	
	ExportTask(String sql, MdrillInfo result,
			boolean optype,
			String opformat,
			String exportlocalpath){
		this.sql=sql;
		this.result=result;
		this.optype=optype;
		this.opformat=opformat;
		this.exportlocalpath=exportlocalpath;
	}
	
	public void run() {
		 
			try{		
			String sqlf=SqlAdapter.parser(sql);
			
			DataFrame yclouddf=BrocastInParser.execSpark(result.hiveFormkRows, sqlf);
			DataFrameWriter dfw=yclouddf.write().mode(optype?SaveMode.Overwrite:SaveMode.Append);
			 // Any format containing "json" uses the JSON writer. Both "text" and "txt" fall
			 // through to the text writer.
			 if(opformat.toLowerCase().indexOf("json")>=0){
				 dfw.json(exportlocalpath);
			 }else{
				 dfw.text(exportlocalpath);
			 }
			HashMap<String,String> info=new HashMap<String,String>();
			// For main's example this reads "text,false,/data/example/exporttext,<sql>", with the
			// unrewritten SQL at the end.
			info.put("info", opformat+","+optype+","+exportlocalpath+","+sql);
			result.rows.add(info);
			}catch(Exception e){
				HashMap<String,String> info=new HashMap<String,String>();
				info.put("info", opformat+","+optype+","+exportlocalpath+","+sql+","+StormUtils.getLineInfo(e));
				// The row is recorded before the rethrow, so a reader of result still sees which
				// export failed and where.
				result.rows.add(info);
				throw new RuntimeException(opformat+","+optype+","+exportlocalpath+","+sql+","+StormUtils.getLineInfo(e));
			}
	}

		 

	}
