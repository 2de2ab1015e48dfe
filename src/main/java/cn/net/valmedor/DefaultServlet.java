package cn.net.valmedor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The catch-all of YdbHttpServer ("/*"): the root goes to the status page, any other path that no
 * servlet serves answers 404.
 */
public class DefaultServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		String uri = req.getRequestURI();
		if (uri == null || uri.equals("/") || uri.isEmpty()) {
			resp.sendRedirect("/status");
			return;
		}
		resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no page at " + uri);
	}
}
