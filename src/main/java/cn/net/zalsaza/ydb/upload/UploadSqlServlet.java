/*
 * Starts a background load of a session's uploaded files into table data and reports the progress
 * of earlier loads. A request carrying ydbsession builds an insert statement that reads the lines
 * stored under that session's directory. It records a status map in a shared expiring cache, keyed
 * by the session and a fresh server session, and queues the statement. The queued task moves the
 * status from init to running to finish. Every response, with or without a session, returns JSON
 * whose list holds the status maps that were cached before this request.
 */
package cn.net.zalsaza.ydb.upload;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONException;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.EntryVisitor;
import cn.net.valmedor.ObjectCache;
import cn.net.valmedor.SparkSqlExecutor;
import cn.net.valmedor.SqlRequestQueue;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class UploadSqlServlet extends HttpServlet{
    static Logger LOG=Logger.getLogger("zalsaza.SparkSqlServlet");
	private static final long serialVersionUID = 4842677860265375344L;
	//本 Servlet 处理的路径
	public static final String[] PATH = new String[]{
			"/uploadhdfs",
	};
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		doPost(request,	response);
	}
	
	
	//一次上传提交的状态信息
	public static class INFO{
		/**
		 * The map uses string keys for time, table, session ids, partition, label, path, status
		 * and finish time, and is serialized as-is into the status list. Readers and the
		 * background task lock on this map because it changes while the task runs.
		 */
		HashMap<String,String>  info=new HashMap<String,String>(8) ;
	}
	/**
	 * 将每次提交的中间状态信息保存在TIMEPOOL中
	 */
	public static class Lazy  {
		/**
		 * The cache holds status maps keyed by ydbsession@serversession. Its size and time
		 * arguments are passed straight to ObjectCache.
		 */
		ObjectCache<String,INFO> TIMEPOOL=new ObjectCache<String, INFO>(1024*10,CacheConfig.getInstance().scheduler,60*60*24*3,null,null);
		private static Object LOCK = new Object();
		private static Lazy LAZYY = null;
		/**
		 * The singleton is built on first use. The check and the creation happen under LOCK, so
		 * concurrent first calls share a single instance.
		 */
		public static Lazy LAZY() {

			synchronized (LOCK) {
				if (LAZYY == null) {
					LAZYY = new Lazy();
				}
				return LAZYY;
			}
		}
	}


	/**
	 * 获取保存在TIMEPOOL中的中间状态转化为JSONArray
	 */
	public static JSONArray getAllInfo() {
		final JSONArray array=new JSONArray();
		Lazy.LAZY().TIMEPOOL.forEach(new EntryVisitor<String,INFO>() {
			public void each(String key,INFO info) {
				// Locking the map while copying it keeps the JSON from catching a status update
				// halfway through.
				synchronized (info.info) {
					array.put(new JSONObject(info.info));
				}
			}
		});
		return array;
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String ip="remote host: "+request.getRemoteHost()+", remote port: "+request.getRemotePort()+	", remoteAddr: " +  request.getRemoteAddr();
    	LOG.debug(ip); 
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        String ydbsession = request.getParameter("ydbsession");

        // The snapshot is taken before any entry is added, so the submission made by this request
        // is not in its own response list.
        JSONArray array = getAllInfo();

    	String sparkSql="";
        try{
        	if( !( ydbsession==null || ydbsession.isEmpty() ) ){
				String dataLabel=request.getParameter("ydbdatalabel");
				if(dataLabel==null){
					dataLabel="";
				}
				String partition=request.getParameter("ydbpartion");
				if(partition==null || partition.isEmpty()){
					partition="ydb_default_partion";
				}
				String tableName=request.getParameter("ydbtable");
				if(tableName==null || tableName.isEmpty()){
					tableName="data_aggregation";
				}

				String dataSession = UUID.randomUUID().toString().replaceAll("-","");
        		String basePath = UniqConfig.INSTANCE().FileUploadPath();
				// The session becomes a path segment and is embedded in the SQL, so separators and
				// commas are rejected here. The thrown exception ends up in the 5001 response.
				if (ydbsession.contains("/") || ydbsession.contains("\\") || ydbsession.contains(",")) {
					throw new IllegalArgumentException("invalid ydbsession");
				}
				Path path = new Path(basePath + "/chunks/session_" + ydbsession);
				String timestr=DateFormatUtils.DateFormat.get_yyyyMMddHHmmss().format(new Date(MillisecondClock.CLOCK.now()));
        	    //groupinfo 用于将同批数据分组在一起，并按时间大致逆序排列
				long timestamp= 100000000000000L- Utils.parseLong(timestr);
				// A fresh UUID without dashes as the server session makes each submission its own
				// cache entry, even when the client reuses a session.
				String key=ydbsession+"@"+dataSession;
				sparkSql=sparkSql+" insert into  table ydbpartion ";
				// Every value from the client is put inside single quotes after its single quotes,
				// double quotes and backslashes are removed.
				sparkSql=sparkSql+" select '" + tableName.replaceAll("'","").replaceAll("\"","").replace("\\","") + "', '" + partition.replaceAll("'","").replaceAll("\"","").replace("\\","") + "', '',";
				sparkSql=sparkSql+" YROW( ";
				sparkSql=sparkSql+"      'clientsession','" + ydbsession.replaceAll("'","").replaceAll("\"","").replace("\\","") + "' ,";
				sparkSql=sparkSql+"      'serversession','" + dataSession + "' ,";
				sparkSql=sparkSql+"      'label','"+dataLabel.replaceAll("'","").replaceAll("\"","").replace("\\","")+"' ,";
				sparkSql=sparkSql+"      'datatime','"+ timestr.replaceAll("'","").replaceAll("\"","").replace("\\","") +"' ,";
				sparkSql=sparkSql+"      'filepos',filepos ,";
				sparkSql=sparkSql+"      'filename',YPathName(filepath) ,";
				sparkSql=sparkSql+"      'groupinfo',concat_ws('@','"+timestamp+"','"+dataSession+"',YPathName(filepath)) ,";
				sparkSql=sparkSql+"      'line',line ";
				sparkSql=sparkSql+"   )";
				sparkSql=sparkSql+" from ydb_loadtxt_withinfo where Ylocation('" + Utils.pathToString(path).replaceAll("'","").replaceAll("\"","").replace("\\","") + "')";

				INFO info=new INFO();
				info.info.put("time", timestr);
				info.info.put("ydbtable",tableName);
				info.info.put("ydbsession",ydbsession);
				info.info.put("serversession",dataSession);
				info.info.put("ydbpartion",partition);
				info.info.put("ydbdatalabel",dataLabel);
				info.info.put("sessionpath", Utils.pathToString(path));
				// The status starts as init and changes only inside the queued task.
				info.info.put("status", "init");

				Lazy.LAZY().TIMEPOOL.put(key, info);

				String queryParmeters = request.getQueryString();
				if (queryParmeters != null) {
					// The decoded query string is used only in the log line below.
					queryParmeters = URLDecoder.decode(queryParmeters, "UTF-8");
				}
				// This start time is handed to the executor so it can report how long the run
				// took.
				long timetake = System.currentTimeMillis();

				LOG.info("sparkSql  run :sparksql:"+sparkSql+","+queryParmeters);
				if(sparkSql!=null && !sparkSql.isEmpty()) {
					final String sql=sparkSql;
					final String finalKey=key;
					final INFO finalInfo=info;
					final long  finatimetake=timetake;
					SqlRequestQueue.getInstance(false)
							.submitydb("upload_sparksql"+sparkSql, 60 * 60 * 24 * 7, new Callable<JSONObject>() {
								@Override
								public JSONObject call() throws Exception {
									JSONObject jsonObject = null;
									try {
										// The same map instance is updated in place and then put
										// back under its key. Readers therefore see running, and
										// later finish, in the next status list.
										synchronized (finalInfo.info) {
											finalInfo.info.put("status","running");
										}
										Lazy.LAZY().TIMEPOOL.put(finalKey, finalInfo);
										jsonObject = SparkSqlExecutor.executeSql(false, sql, finatimetake);
									} catch (Throwable e) {
										LOG.error("sparkSql  timetake " + sql, e);
										throw new Exception(e);
									} finally {
										String timestr=DateFormatUtils.DateFormat.get_yyyyMMddHHmmss().format(new Date(MillisecondClock.CLOCK.now()));
										synchronized (finalInfo.info) {
											// This runs in finally, so the status becomes finish
											// whether the statement succeeded or threw. A failure
											// shows up only in the log and in the rethrown
											// exception.
											finalInfo.info.put("status","finish");
											finalInfo.info.put("finishtime",timestr);
										}
										Lazy.LAZY().TIMEPOOL.put(finalKey, finalInfo);
									}
									return jsonObject;
								}
							});
				}
			}
        	
        	// The caller gets code 0 once the statement is queued, not when it has finished, so
        	// progress has to be read from later status lists.
        	response.setContentType("text/plain ; charset=UTF-8");
        	response.setStatus(200);
        	JSONObject ret = new JSONObject();
        	try {
				ret.put("code", 0);
				ret.put("requestid", 0);
				ret.put("msg", "");
				ret.put("timetaken", 0);
				ret.put("list", array);
				ret.put("testsplit", "");
			} catch (JSONException e) {
				  LOG.error("sparkSql  JSONException  "+sparkSql,e);
			}
		    
			response.getWriter().println(ret.toString());
        }
        catch(Throwable e){
        	// The HTTP status stays 200 on failure. Code 5001 together with the error text in msg
        	// is what tells the caller something went wrong.
        	response.setContentType("text/plain ; charset=UTF-8");
        	response.setStatus(200);
        	LOG.error("sparkSql  Throwable "+sparkSql,e);
        	
        	JSONObject ret = new JSONObject();
        	try {
					ret.put("code", 5001);
					ret.put("requestid", 0);
					ret.put("msg", StormUtils.stringify_error(e));
					ret.put("timetaken", 0);
					ret.put("list", array);
					ret.put("testsplit", "");
			} catch (JSONException e1) {
				LOG.error("sparkSql  JSONException  "+sparkSql,e1);
			}
		    
			response.getWriter().println(ret.toString());
        	
        	
        }

	}

}
