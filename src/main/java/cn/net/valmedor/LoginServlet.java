package cn.net.valmedor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the sign-in page: the front end has no sign-in service (no servlet asks for one), so
 * this only says so and points at the status page. It checks nothing, neither a user nor a licence.
 */
public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String[] urlPatterns = { "/login" };

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html; charset=UTF-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println("<html><body>no sign-in is needed: <a href='/status'>status</a></body></html>");
	}
}
