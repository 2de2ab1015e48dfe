package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Removes the data of "drop table t [partions p1,p2]" and "truncate table t [partions p1,p2]" and
 * keeps index-adding jobs out of the way while it does: delay(table, ...) removes (one removal per
 * table at a time), delay(secs) lets a job wait until no removal runs. /delayer lists the running
 * removals and the last finished ones.
 */
public class Delayer extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger LOG = Logger.getLogger("zalsaza.Delayer");
	public static final String[] urlPatterns = { "/delayer" };

	private static final Object LOCK = new Object();
	private static final HashMap<String, String> RUNNING = new HashMap<String, String>();
	private static final LinkedList<String> FINISHED = new LinkedList<String>();

	/**
	 * Truncates the listed partitions (comma separated; null: all) of the table through the SQL
	 * command path; a whole-table drop also deletes the table's index and schema folders.
	 */
	public static void delay(String table, String sql, boolean wholeTable, String partitions) throws InterruptedException {
		synchronized (LOCK) {
			while (RUNNING.containsKey(table)) {
				LOCK.wait(1000);
			}
			RUNNING.put(table, sql + "@" + System.currentTimeMillis());
		}
		String result = "ok";
		try {
			truncate(table, partitions);
			if (wholeTable) {
				FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
				fs.delete(new Path(PartitionPath.tablePath(table)), true);
				fs.delete(new Path(CachePathResolver.schemaPath(table)).getParent(), true);
				org.apache.solr.schema.IndexSchema.purger();
			}
		} catch (IOException e) {
			result = "error " + e;
			throw new RuntimeException(e);
		} finally {
			LOG.info("delay " + table + "," + wholeTable + "," + partitions + ":" + result + "," + sql);
			synchronized (LOCK) {
				RUNNING.remove(table);
				FINISHED.addFirst(table + "," + sql + "," + result + "@" + System.currentTimeMillis());
				while (FINISHED.size() > 100) {
					FINISHED.removeLast();
				}
				LOCK.notifyAll();
			}
		}
	}

	/** Waits until no removal runs, at most secs seconds; false when one still runs. */
	public static boolean delay(int secs) throws InterruptedException {
		long end = System.currentTimeMillis() + secs * 1000L;
		synchronized (LOCK) {
			while (!RUNNING.isEmpty()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				LOCK.wait(left);
			}
		}
		return true;
	}

	static void truncate(String table, String partitions) throws IOException {
		StringBuilder sql = new StringBuilder("select count(*) from " + table + " where ");
		if (partitions != null) {
			sql.append("ydbpartion in (");
			String split = "";
			for (String p : partitions.split(",")) {
				sql.append(split).append("'").append(p.trim()).append("'");
				split = ",";
			}
			sql.append(") and ");
		}
		sql.append("ydbkv='ydb.sql.command:true' and ydbkv='ydb.truncate:true' limit 1");
		SqlParser parser = new SqlParser(false);
		parser.parseSql(sql.toString(), 0L);
		JSONObject json = parser.execute(false, false, true);
		if (!String.valueOf(json.get("code")).equals("0")) {
			throw new IOException("truncate " + table + ":" + json);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JSONObject json = new JSONObject();
		synchronized (LOCK) {
			JSONArray running = new JSONArray();
			for (Map.Entry<String, String> e : RUNNING.entrySet()) {
				running.put(e.getKey() + "," + e.getValue());
			}
			json.put("running", running);
			json.put("finished", new JSONArray(new ArrayList<String>(FINISHED)));
		}
		resp.setContentType("text/plain ; charset=UTF-8");
		resp.setCharacterEncoding("UTF-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(json.toString());
	}
}
