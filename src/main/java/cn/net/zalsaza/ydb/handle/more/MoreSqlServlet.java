package cn.net.zalsaza.ydb.handle.more;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * More-session: "sql" runs a statement into a session's rows (insert overwrite table
 * ydb_more_session partition (ydbsession=...) through the SQL service), "ydbsession" with "start"
 * and "rows" pages through them: the lines of the session's partition folder, in file order.
 * Sessions older than ydb.export.more.session.timeout seconds, and the oldest beyond
 * ydb.export.more.session.size, are dropped when a new one is written.
 */
public class MoreSqlServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final Logger LOG = Logger.getLogger("zalsaza.MoreSqlServlet");
	public static final String[] PATH = { "/more" };

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json; charset=UTF-8");
		JSONObject ret = new JSONObject();
		try {
			String session = req.getParameter("ydbsession");
			String sql = req.getParameter("sql");
			if (sql != null) {
				session = runIntoSession("ydb_more_session", session, sql, UniqConfig.INSTANCE().SessionTimeout(), UniqConfig.INSTANCE().SessionMaxSize());
			}
			int start = Math.max(0, parseInt(req.getParameter("start"), 0));
			int rows = Math.min(parseInt(req.getParameter("rows"), 100), UniqConfig.INSTANCE().more_maxReturnRows());
			List<String> lines = readLines("ydb_more_session", session, start, rows + 1);
			ret.put("code", "0");
			ret.put("ydbsession", session);
			ret.put("start", start);
			ret.put("more", lines.size() > rows);
			ret.put("data", new JSONArray(lines.subList(0, Math.min(rows, lines.size()))));
		} catch (Throwable t) {
			LOG.error("more", t);
			ret.put("code", "1");
			ret.put("msg", String.valueOf(t.getMessage()));
		}
		resp.getWriter().println(ret.toString());
	}

	static int parseInt(String s, int def) {
		return s == null || s.trim().isEmpty() ? def : Integer.parseInt(s.trim());
	}

	/** Folder of a session table: under ydb.reader.rawdata.hdfs.path, as YdbSqlHeartBeat creates it. */
	public static Path tableDir(String table) {
		return new Path(UniqConfig.INSTANCE().getString(UniqConfig.YDB_PARSER_CLASS_PATH, "/data/zalsaza/ydb/rawdata") + "/" + table);
	}

	public static Path sessionDir(String table, String session) {
		if (session == null || !session.matches("[A-Za-z0-9_\\-]+")) {
			throw new IllegalArgumentException("invalid ydbsession");
		}
		return new Path(tableDir(table), "ydbsession=" + session);
	}

	/**
	 * Writes the rows of sql into a session of table (a new session when none is given) through
	 * the SQL service, after dropping the sessions run out or too many.
	 */
	public static String runIntoSession(String table, String session, String sql, int timeoutSecs, int maxSessions) throws Exception {
		if (session == null || session.isEmpty()) {
			session = System.currentTimeMillis() + "_" + UUID.randomUUID().toString().replaceAll("-", "");
		}
		sessionDir(table, session);
		cleanSessions(table, timeoutSecs, maxSessions);
		int hiveport = UniqConfig.INSTANCE().getInt("hive.server2.thrift.port", 10000);
		String host = UniqConfig.INSTANCE().getString("hive.server2.thrift.bind.host", "localhost");
		Class.forName("org.apache.hive.jdbc.HiveDriver");
		Connection con = DriverManager.getConnection(UniqConfig.INSTANCE().getString("ydb.ya100.hb.connstr", "jdbc:hive2://" + host + ":" + hiveport + "/default"),
				UniqConfig.INSTANCE().getString("ydb.ya100.hb.connuser", System.getProperty("user.name")),
				UniqConfig.INSTANCE().getString("ydb.ya100.hb.connpwd", ""));
		try {
			PreparedStatement stmt = con.prepareStatement("insert overwrite table " + UniqConfig.INSTANCE().ydbDefaultDatabase() + "." + table + " partition (ydbsession=?) " + sql);
			stmt.setString(1, session);
			stmt.execute();
			stmt.close();
		} finally {
			con.close();
		}
		LOG.info(table + " session " + session + ":" + sql);
		return session;
	}

	/** Drops the sessions older than timeoutSecs, then the oldest beyond maxSessions. */
	public static void cleanSessions(String table, int timeoutSecs, int maxSessions) throws IOException {
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		Path dir = tableDir(table);
		if (!fs.exists(dir)) {
			return;
		}
		FileStatus[] sessions = fs.listStatus(dir);
		Arrays.sort(sessions, (a, b) -> Long.compare(b.getModificationTime(), a.getModificationTime()));
		for (int i = 0; i < sessions.length; i++) {
			if (i >= maxSessions || System.currentTimeMillis() - sessions[i].getModificationTime() > timeoutSecs * 1000L) {
				fs.delete(sessions[i].getPath(), true);
			}
		}
	}

	/** Up to count lines of a session, skipping the first start ones; files in name order. */
	public static List<String> readLines(String table, String session, int start, int count) throws IOException {
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		Path dir = sessionDir(table, session);
		List<String> ret = new ArrayList<String>();
		if (!fs.exists(dir)) {
			throw new IOException("ydbsession not found " + session);
		}
		FileStatus[] files = fs.listStatus(dir);
		Arrays.sort(files);
		int skip = start;
		for (FileStatus f : files) {
			if (f.isDirectory() || f.getPath().getName().startsWith(".") || f.getPath().getName().startsWith("_")) {
				continue;
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(fs.open(f.getPath()), StandardCharsets.UTF_8));
			try {
				String line;
				while (ret.size() < count && (line = r.readLine()) != null) {
					if (skip > 0) {
						skip--;
					} else {
						ret.add(line);
					}
				}
			} finally {
				r.close();
			}
		}
		return ret;
	}
}
