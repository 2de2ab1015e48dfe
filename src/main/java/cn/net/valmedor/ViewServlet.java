package cn.net.valmedor;

import javax.servlet.http.HttpServletResponse;

/**
 * Shows a file that /uploadhdfstrunk merged as text in the page (FileServlet gives the same file as
 * a download): the same "ydbsession" and "name" parameters.
 */
public class ViewServlet extends FileServlet {
	private static final long serialVersionUID = 1L;
	public static final String[] urlPatterns = { "/viewfile" };

	@Override
	protected void setType(HttpServletResponse resp, String name) {
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/plain; charset=UTF-8");
	}
}
