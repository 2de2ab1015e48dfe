package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Gives back a file that /uploadhdfstrunk merged: "ydbsession" and "name" as the upload sent them,
 * read from UniqConfig.FileUploadPath()/chunks/session_{ydbsession}/{name} (the folder /uploadhdfs
 * loads), as a download. A name with a path in it, or a file not there, answers 404.
 */
public class FileServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String[] urlPatterns = { "/file" };

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	/** The uploaded file of the request, or null when the names are missing or not plain. */
	static Path uploadedFile(HttpServletRequest req) {
		String session = req.getParameter("ydbsession");
		String name = req.getParameter("name");
		for (String s : new String[] { session, name }) {
			if (s == null || s.isEmpty() || s.contains("/") || s.contains("\\") || s.equals("..") || s.equals(".")) {
				return null;
			}
		}
		return new Path(UniqConfig.INSTANCE().FileUploadPath() + "/chunks/session_" + session + "/" + name);
	}

	/** How the file goes out: a download here. */
	protected void setType(HttpServletResponse resp, String name) {
		resp.setContentType("application/octet-stream");
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		Path p = uploadedFile(req);
		FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
		if (p == null || !fs.isFile(p)) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no uploaded file " + req.getParameter("ydbsession") + "/" + req.getParameter("name"));
			return;
		}
		setType(resp, p.getName());
		resp.setStatus(HttpServletResponse.SC_OK);
		InputStream in = fs.open(p);
		try {
			IOUtils.copyLarge(in, resp.getOutputStream());
		} finally {
			in.close();
		}
	}
}
