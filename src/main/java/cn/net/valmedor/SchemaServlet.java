/*
 * doGet hands every request to doPost, which resolves the trimmed table name, loads its
 * IndexSchema, and turns each listed field into a name/type pair. Any failure on that path is
 * caught and returned as code 1 in the same JSON shape, so a response body is always written.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

/**
 * The schema of the table in "tablename", as IndexSchema loads it from the table's schema file:
 * {"code":0,"tablename":...,"fields":[{"name":...,"type":...},...]}; a table without a schema
 * (or no tablename) answers {"code":1,"msg":...}.
 */
public class SchemaServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger("zalsaza.SchemaServlet");
	public static final String[] urlPatterns = { "/schema" };

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// GET and POST share one handler, so tablename may come from the query string or a form
		// body.
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// The request encoding must be set before getParameter first reads parameters, or
		// non-ASCII table names decode wrongly.
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String tablename = req.getParameter("tablename");
		JSONObject ret = new JSONObject();
		try {
			if (tablename == null || tablename.trim().isEmpty()) {
				throw new IllegalArgumentException("tablename is required");
			}
			IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve(tablename.trim()));
			JSONArray fields = new JSONArray();
			for (String name : schema.getFieldNamelist()) {
				SchemaField f = schema.getFieldOrNull(name);
				JSONObject field = new JSONObject();
				field.put("name", name);
				// A listed name with no SchemaField gets an empty type rather than failing the
				// whole response.
				field.put("type", f == null ? "" : f.getType().getTypeName());
				fields.put(field);
			}
			ret.put("code", 0);
			ret.put("tablename", schema.getTableName());
			ret.put("fields", fields);
		} catch (Throwable t) {
			logger.error("schema " + tablename, t);
			ret.put("code", 1);
			ret.put("msg", String.valueOf(t));
		}
		resp.setContentType("application/json; charset=UTF-8");
		// Errors also answer HTTP 200, so clients must check "code".
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(ret.toString());
	}
}
