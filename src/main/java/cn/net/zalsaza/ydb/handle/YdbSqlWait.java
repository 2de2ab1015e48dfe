/*
 * Submits one SQL statement through SqlParser and then polls the y_system_log async status row for
 * the returned requestid. Only a poll that reports it finished yields true; errors, interrupts and
 * running out of iterations all end as false.
 */
package cn.net.zalsaza.ydb.handle;

import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.valmedor.Delayer;
import cn.net.valmedor.TaskProgress;
import cn.net.valmedor.SqlParser;

import java.io.IOException;

import org.apache.log4j.Logger;

public class YdbSqlWait {

	private static Logger LOG = Logger.getLogger("zalsaza.YdbSqlWait");
	
	public static boolean runAndWaitFinish(String username,TaskProgress job,int iterations,String sql){
		try {
				Delayer.delay(10*60);
				SqlParser sqlparser =new SqlParser(false);
				sqlparser.parseSql(sql, 0L);
				JSONObject json = sqlparser.execute(false, false, true);
				if(LOG.isDebugEnabled())
					LOG.info("YdbSqlWait addindeSql:"+sql+","+StringUtils.cutForLog(json.toString()));
				// A non-zero code means submission failed, so no polling is done.
				if(!json.getString("code").equals("0")){
					return false;
				}
				String sqlRequestid = json.getString("requestid");
				// The timeout from waitAsync is thrown unchecked and caught below, so this method
				// returns false instead of throwing.
				if(waitAsync(username, job, iterations,"select ydbsz_lyn from y_system_log where ydbpartion='ydb_default_partion' and ydbkv='async.get:"+sqlRequestid+"'" + " limit 0,10")){
					return true;			
				}
			} catch (Throwable e) {
				LOG.error("YdbSqlWait addindeSql:"+sql,e);
				HeartBeatRunTimeExceptions.reportException("addindeSql", e);
				return false;
			}
			return false;
	}
	
	/**
	 * One poll per iteration, with the job status set to waitAsync and the iteration number. An
	 * exception in any poll ends the wait with false rather than retrying, and zero iterations
	 * throws the timeout at once.
	 */
	private static boolean waitAsync(String username,TaskProgress job,int iterations,String sql){
		try {
			LOG.info("YdbSqlWait waitAsync init :"+sql);
			for(int iteration = 0; iteration < iterations; ++iteration) {
				String task = "waitAsync " + iteration;
				job.updateStatus(task);
				try {
					SqlParser sqlparser =new SqlParser(false);
					sqlparser.parseSql(sql, 0L);
					JSONObject response = sqlparser.execute(false, false, true);
					if(iteration<2)
						LOG.info("YdbSqlWait waitAsync:"+sql+","+response.toString());
					else
						LOG.info("YdbSqlWait waitAsync:"+sql+","+StringUtils.cutForLog1024(response.toString()));
					if(!response.getString("code").equals("0") || (response.has("isError") && response.getBoolean("isError"))){
						LOG.error("YdbSqlWait waitAsync: has error "+sql+","+response.toString());
						return false;
					}
					if((response.has("isfinish") && response.getBoolean("isfinish"))){
						return true;
					}
				} catch (Throwable e) {
					LOG.info("YdbSqlWait waitAsync:"+sql,e);
					HeartBeatRunTimeExceptions.reportException("waitAsync", e);
					return false;
				}
				
				sleepRandomQuick(iteration);
				// sleepRandomQuick restores the interrupt flag, so an interrupt during the pause
				// stops polling here.
				if (Thread.currentThread().isInterrupted()) {
					return false;
				}
			}
			throw new IOException("YdbSqlWait strsqlgetStatus timeout"+sql);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * The base is 500 ms times (iteration plus one), capped at 10 s, plus a random extra of up to
	 * the base. Iteration 0 sleeps 500 to 1000 ms, iteration 3 sleeps 2000 to 4000 ms, and from
	 * iteration 19 on the base stays 10000 ms.
	 */
	private static void sleepRandomQuick(int iteration){
		long sleepTime = Math.min(500L*(1+iteration), 10*1000L);
		try {
			sleepTime += (long)(Math.random() * sleepTime);
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	/**
	 * Sleeps 30 to 60 seconds; an interrupt ends the sleep early and the flag is not restored.
	 */
	private static void sleepRandom30() {
		try {
			long sleepTime = 30*1000;
			sleepTime += (long)(Math.random() * 30*1000);
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
