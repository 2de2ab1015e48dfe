/*
 * Handles /backup requests, with GET passed to POST. POST checks the table name and that the
 * table's schema file exists. It then copies the schema's folder and, when present, the table's
 * index folder into a new time-named folder under the backup root. Every failure, file system
 * errors included, is caught, logged and reported as code 1 with HTTP status 200, so a client has
 * to read the code field rather than the status.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Backs up the table in "tablename": its schema folder and its index folder (every partition and
 * shard) are copied on the project's file system into ydbPath()/backup/table/yyyyMMddHHmmss, as
 * schema/ and index/. Answers {"code":0,"tablename":...,"path":...}; no tablename, or a table
 * without a schema file, answers {"code":1,"msg":...} and writes nothing.
 */
public class BackupServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("zalsaza.BackupServlet");
	public static final String[] urlPatterns = { "/backup" };

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String tablename = req.getParameter("tablename");
		JSONObject ret = new JSONObject();
		try {
			if (tablename == null || tablename.trim().isEmpty()) {
				throw new IllegalArgumentException("tablename is required");
			}
			tablename = tablename.trim();
			// The name is spliced into both the schema path and the backup target, so separators
			// and ".." are refused to keep it to a single path component.
			if (tablename.contains("/") || tablename.contains("\\") || tablename.contains("..")) {
				throw new IllegalArgumentException("invalid tablename " + tablename);
			}
			Configuration conf = UniqConfig.INSTANCE().getConfCache();
			FileSystem fs = HadoopUtil.getFs(conf);
			Path schemaFile = new Path(CachePathResolver.schemaPath(tablename));
			if (!fs.exists(schemaFile)) {
				throw new IllegalArgumentException("no schema for table " + tablename + ": " + schemaFile);
			}
			// A new folder is made per call, named by the current time in yyyyMMddHHmmss form, so
			// a table's backups sort by time.
			Path target = new Path(UniqConfig.INSTANCE().ydbPath() + "/backup/" + tablename + "/"
					+ DateFormatUtils.DateFormat.get_yyyyMMddHHmmss().format(new Date()));
			// This copies the schema file's whole parent folder, not only schema.xml; the false
			// argument keeps the source, so this is a copy rather than a move.
			FileUtil.copy(fs, schemaFile.getParent(), fs, new Path(target, "schema"), false, conf);
			Path index = new Path(PartitionPath.tablePath(tablename));
			// A table that has a schema but no index folder yet still backs up, with only schema/
			// written.
			if (fs.exists(index)) {
				FileUtil.copy(fs, index, fs, new Path(target, "index"), false, conf);
			}
			ret.put("code", 0);
			ret.put("tablename", tablename);
			ret.put("path", target.toString());
		} catch (Throwable t) {
			// Throwable is caught so that even errors produce a JSON answer; msg carries the
			// exception's toString, so the class name is included.
			logger.error("backup " + tablename, t);
			ret.put("code", 1);
			ret.put("msg", String.valueOf(t));
		}
		resp.setContentType("application/json; charset=UTF-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(ret.toString());
	}
}
