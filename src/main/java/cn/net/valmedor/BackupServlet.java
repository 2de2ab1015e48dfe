package cn.net.valmedor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registered at /backup by YdbHttpServer; nothing in the code tells what a backup is (no caller,
 * no setting, no folder), so it answers 501 Not Implemented and does nothing.
 */
public class BackupServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String[] urlPatterns = { "/backup" };

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "backup is not part of this build");
	}
}
