/*
 * Moves each existing regular file named in the comma-separated hdfsfile parameter into a per-task
 * directory under the configured parser class path, renaming it to
 * ydbtxt_<name>_<timestamp>_<crc>. Each path is handled on its own: missing paths and non-files go
 * to "skip", failed renames and exceptions go to "error", and moved files go to "list". The JSON
 * reply carries code 0 whichever lists are filled. Only a failure outside the per-file loop
 * produces a 500 with the stack trace.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class InsertTableServlet extends HttpServlet {
	private static final long serialVersionUID = 4842677860265375344L;
	private static final Logger logger = Logger
			.getLogger("zalsaza.InsertTableServlet");
	public static final String[] urlPatterns = { "/insert" };

	@Override
	protected void doGet(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		logger.debug("remote host: " + req.getRemoteHost()
				+ ", remote port: " + req.getRemotePort() + ", remoteAddr: "
				+ req.getRemoteAddr());

		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String taskId = req.getParameter("taskid");
		// taskid becomes a directory name under the parser class path, so values containing a
		// slash or ".." are refused with 400.
		if (taskId != null && (taskId.contains("/") || taskId.contains(".."))) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String[] filesArr = Utils.split(req.getParameter("hdfsfile"), ",");

		try {
			JSONObject ctxt = new JSONObject();
			final JSONArray insertLIst = new JSONArray();
			final JSONArray skipLIst = new JSONArray();
			JSONArray errorList = new JSONArray();

			FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE()
					.getConfCache());
			String parserClassPath = String.valueOf(UniqConfig.INSTANCE()
					.getStormconf().get(UniqConfig.YDB_PARSER_CLASS_PATH));

			Path dir = new Path(parserClassPath, taskId);
			// The task directory is created once before the loop, and every moved file lands in
			// it.
			fs.mkdirs(dir);

			for (String olfFileStr : filesArr) {
				Path oldFile = new Path(olfFileStr);
				try {

					if (!fs.exists(oldFile)) {
						skipLIst.put("nonexists:" + oldFile.toString());
						continue;
					} else if (!fs.getFileStatus(oldFile).isFile()) {
						skipLIst.put("isnotfile:" + oldFile.toString());
						continue;
					}

					String tm = DateFormatUtils.DateFormat.get_yyyyMMddHHmmss()
							.format(new Date(System.currentTimeMillis()));
					// The CRC of a random UUID is joined to the timestamp so that two files with
					// the same name moved in the same second get distinct targets.
					CRC32 crc = new CRC32();
					crc.update(UUID.randomUUID().toString().getBytes());
					Path newFile = new Path(dir, "ydbtxt_" + oldFile.getName()
							+ "_" + tm + "_" + crc.getValue());

					// A rename that returns false is recorded as renamefailed and the source is
					// left in place. The loop then moves on to the next path.
					if (!fs.rename(oldFile, newFile)) {
						errorList.put("renamefailed=" + olfFileStr);
						logger.error("insert rename failed:" + oldFile.toString() + "," + newFile);
						continue;
					}
					logger.info("insert:" + oldFile.toString() + "," + newFile);
					insertLIst.put("insert:" + oldFile.toString() + ","
							+ newFile);

				} catch (final Throwable t) {
					// An exception for one file is recorded with its message and path, and the
					// remaining files are still processed.
					errorList.put(t.toString() + "=" + olfFileStr);
					logger.error("insert:", t);
				}
			}
			ctxt.put("code", 0);
			ctxt.put("list", insertLIst);
			ctxt.put("skip", skipLIst);
			ctxt.put("error", errorList);
			resp.setContentType("application/json; charset=UTF-8");
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().println(ctxt.toString());
		} catch (final Throwable t) {
			resp.setContentType("text/plain; charset=UTF-8");
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			t.printStackTrace(resp.getWriter());
			logger.error("insert:", t);
		}
	}
}
