/*
 * Serves the tail of every log4j file-appender file as plain UTF-8 text. logFiles reads the root
 * logger first and then each current logger, and passes each one's appenders to addFiles. The
 * results go into one insertion-ordered set, so a file written by several appenders is listed
 * once. doPost prints a "==> path <==" header for each file, then reads its last size bytes with a
 * RandomAccessFile and prints them.
 */
package cn.net.valmedor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.LinkedHashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The log of this process: the end (the last "size" bytes, 64 KB by default) of every file that a
 * log4j FileAppender of the root or of a named logger writes, as plain text.
 */
public class LogServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String[] urlPatterns = { "/log" };

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// GET takes the same path as POST, so the size parameter works from a plain browser URL.
		doPost(req, resp);
	}

	static void addFiles(Enumeration<?> appenders, LinkedHashSet<String> files) {
		while (appenders.hasMoreElements()) {
			Appender a = (Appender) appenders.nextElement();
			// Non-file appenders are skipped, and so are file appenders whose file is not set yet.
			if (a instanceof FileAppender && ((FileAppender) a).getFile() != null) {
				files.add(((FileAppender) a).getFile());
			}
		}
	}

	/** The files the log4j file appenders write, in the order found. */
	public static LinkedHashSet<String> logFiles() {
		LinkedHashSet<String> files = new LinkedHashSet<String>();
		// The root logger is read separately before the loop over the current loggers.
		addFiles(LogManager.getRootLogger().getAllAppenders(), files);
		Enumeration<?> loggers = LogManager.getCurrentLoggers();
		while (loggers.hasMoreElements()) {
			addFiles(((Logger) loggers.nextElement()).getAllAppenders(), files);
		}
		return files;
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/plain; charset=UTF-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		// The default is 65536 bytes, and a size parameter replaces it.
		long size = 64 * 1024;
		if (req.getParameter("size") != null) {
			size = Long.parseLong(req.getParameter("size"));
		}
		PrintWriter writer = resp.getWriter();
		LinkedHashSet<String> files = logFiles();
		if (files.isEmpty()) {
			writer.println("log4j writes no log file");
		}
		for (String f : files) {
			writer.println("==> " + f + " <==");
			File file = new File(f);
			// The header is already printed, so a path that is not a regular file still shows up,
			// with no body under it.
			if (!file.isFile()) {
				continue;
			}
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				// For a 100000-byte file and size 65536, start is 34464 and 65536 bytes are read.
				// For a 1000-byte file, start is 0 and the whole file is read.
				long start = Math.max(0, raf.length() - size);
				byte[] buff = new byte[(int) (raf.length() - start)];
				raf.seek(start);
				raf.readFully(buff);
				writer.println(new String(buff, "UTF-8"));
			} finally {
				// The file is closed even when the read throws.
				raf.close();
			}
		}
	}
}
