/*
 * Splits the files found under the comma-separated hdfsdir paths into 16 MiB byte ranges and
 * spreads them across executor slots, writing one list file per slot under the configured parser
 * class path. collectFiles gathers the files, and doPost cuts each file into ranges. Ranges are
 * handed out round-robin from a random starting slot, and each slot's lines go to a temporary file
 * that is then renamed into place. The reply is JSON with code 0, one "list" entry per file with
 * its whole-block count, and one "error" entry per slot whose file could not be written.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

public class InsertAutoTableServlet extends HttpServlet {
	private static final long serialVersionUID = 4842677860265375344L;
	private static final Logger logger = Logger
			.getLogger("zalsaza.InsertAutoTableServlet");
	public static final String[] urlPatterns = { "/insertdir" };

	@Override
	protected void doGet(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		doPost(req, resp);
	}

	/**
	 * Adds p itself if it is a file, otherwise walks its entries. Directories are entered only
	 * while depth is below 5, so starting at 0 the files reach at most six levels under the given
	 * directory. A failure on one entry is logged and the walk continues with the rest.
	 */
	private void collectFiles(FileSystem fs, Path p, int depth,
			ArrayList<Path> files) throws IOException {
		FileStatus status = fs.getFileStatus(p);

		FileStatus[] subStatus = null;
		if (status.isFile())
			subStatus = new FileStatus[] { status };
		else {
			subStatus = fs.listStatus(p);
		}

		if (subStatus == null)
			return;
		for (FileStatus curstatus : subStatus) {
			final Path curpath = curstatus.getPath();
			try {
				if (!curstatus.isFile()) {
					if (depth < 5)
						collectFiles(fs, curpath, depth + 1, files);

				} else {
					files.add(curpath);
				}
			} catch (Throwable e) {
				logger.error("insert:", e);
			}
		}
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
		String reader = req.getParameter("reader");
		// A slash or backslash in reader is refused with 400, which keeps the ".reader" suffix
		// inside a single directory name.
		if (reader != null && (reader.contains("/") || reader.contains("\\"))) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String snippStr = "";
		if (reader != null)
			snippStr = "." + reader;
		String[] filesArr = Utils.split(req.getParameter("hdfsdir"), ",");
		// Missing partion, tablename and splitInfo become "-", cols becomes empty and exta becomes
		// "{}", so every range line still carries all nine fields.
		String partion = req.getParameter("partion");
		if (partion == null)
			partion = "-";
		String tablename = req.getParameter("tablename");
		if (tablename == null)
			tablename = "-";
		String splitInfo = req.getParameter("splitInfo");
		if (splitInfo == null)
			splitInfo = "-";
		String cols = req.getParameter("cols");
		if (cols == null)
			cols = "";
		String exta = req.getParameter("exta");
		if (exta == null)
			exta = "{}";
		try {
			JSONObject ctxt = new JSONObject();
			final JSONArray insertLIst = new JSONArray();
			JSONArray errorList = new JSONArray();

			ArrayList<Path> files = new ArrayList<Path>(1024);

			FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE()
					.getConfCache());
			String parserClassPath = String.valueOf(UniqConfig.INSTANCE()
					.getStormconf().get(UniqConfig.YDB_PARSER_CLASS_PATH));
			long blockSize = 16 * 1024 * 1024l;

			int nExecutors = ExecutorStats.slotCount();
			// Picks a random starting slot in 0..nExecutors-1. If slotCount returns 0 the modulo
			// throws ArithmeticException and the request gets the 500 reply.
			int executorId = (int) (Math.random() * 1000000) % nExecutors;
			HashMap<Integer, ArrayList<String>> map = new HashMap<Integer, ArrayList<String>>();
			for (String file : filesArr) {
				Path f = new Path(file);
				// Paths that do not exist are skipped without a trace, so they appear in neither
				// list nor error.
				if (fs.exists(f))
					collectFiles(fs, new Path(file), 0, files);

			}

			for (Path file : files) {
				long fileSize = fs.getFileStatus(file).getLen();
				// nBlocks counts whole blocks only, and the loop runs to nBlocks inclusive to pick
				// up the remainder. A 40 MiB file gives nBlocks 2 and ranges 0+16, 16+16 and 32+8
				// MiB. A 32 MiB file also gives 2, but its third range has length 0 and is
				// dropped, as is every range of an empty file.
				int nBlocks = (int) (fileSize / blockSize);

				logger.info("insert:" + file.toString() + "," + nBlocks);
				insertLIst.put("insert:" + file.toString() + "," + nBlocks);
				for (int i = 0; i <= nBlocks; i++) {
					final long s = Math.min(i * blockSize, fileSize);
					final long e = Math.min((i + 1) * blockSize, fileSize);
					final long l = e - s;
					if (l > 0) {
						// The slot is advanced before use and wraps to 0 at nExecutors, so the
						// first range goes to the slot after the random start.
						executorId++;
						if (executorId >= nExecutors)
							executorId = 0;
						ArrayList<String> slist = map.get(executorId);
						if (slist == null) {
							slist = new ArrayList<String>();
							map.put(executorId, slist);
						}
						// Each line is path, start and length, followed by the five URL-encoded
						// request values. Encoding turns commas inside those values into %2C, so
						// the line still splits into exactly nine comma-separated fields.
						slist.add(Utils.pathToString(file) + "," + s + "," + l
								+ "," + URLEncoder.encode(partion, "utf-8")
								+ "," + URLEncoder.encode(tablename, "utf-8")
								+ "," + URLEncoder.encode(splitInfo, "utf-8")
								+ "," + URLEncoder.encode(cols, "utf-8") + ","
								+ URLEncoder.encode(exta, "utf-8"));
					}
				}
			}

			for (Map.Entry<Integer, ArrayList<String>> i : map.entrySet()) {
				try {
					// One directory per slot, named by the slot number plus the optional reader
					// suffix.
					Path dir = new Path(parserClassPath, i.getKey() + snippStr);
					fs.mkdirs(dir);
					String tm = DateFormatUtils.DateFormat.get_yyyyMMddHHmmss()
							.format(new Date(System.currentTimeMillis()));
					// The CRC of a random UUID gives the name a random part, so two requests in
					// the same second do not produce the same file name for a slot.
					CRC32 crc = new CRC32();
					crc.update(UUID.randomUUID().toString().getBytes());
					Path file = new Path(dir, "ydbsplit_" + i.getKey() + "_"
							+ tm + "_" + crc.getValue());
					Path tmpfile = new Path(dir, "ydbtmp_" + i.getKey() + "_"
							+ tm + "_" + crc.getValue());
					// Lines go to an ydbtmp_ file that is renamed to ydbsplit_ only after it is
					// closed, so the final name always holds a complete list. On a write failure
					// the temp file is closed and deleted.
					FSDataOutputStream fsout = fs.create(tmpfile);
					boolean done = false;
					try {
						for (String it : i.getValue()) {
							fsout.write(new String(it + "\r\n").getBytes());
						}
						fsout.close();
						done = true;
					} finally {
						if (!done) {
							IOUtils.closeStream(fsout);
							fs.delete(tmpfile, false);
						}
					}
					if (!fs.rename(tmpfile, file)) {
						throw new IOException("rename " + tmpfile + " -> " + file);
					}
				} catch (final Throwable t) {
					// The failed slot's whole entry, its number and its lines, is recorded, and
					// the remaining slots are still written. The reply keeps code 0 either way.
					errorList.put(i.toString());
					logger.error("insert:", t);
				}
			}
			ctxt.put("code", 0);
			ctxt.put("list", insertLIst);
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
