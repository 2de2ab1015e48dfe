package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jsqlparser_javacc.JSQLParserException;
import net.sf.jsqlparser_javacc.parser.CCJSqlParserManager;
import net.sf.jsqlparser_javacc.statement.Statement;
import net.sf.jsqlparser_javacc.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser_javacc.statement.create.table.CreateTable;

import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchemaImpl;
import org.xml.sax.InputSource;

/**
 * Checks a "create table name(col type, ...)" statement and turns it into the schema XML that
 * IndexSchemaImpl reads, made of SolrSchemaBuilder's fragments. A column type is one of the keys
 * SolrSchemaBuilder.appendFieldXml knows (y_string_id, y_ydbtext_ism, ...), the same without
 * "y_" (string_id), or a bare type name (string, long, double, simpletext, ...): strings and
 * numbers take their _id key (_idm for geopoint), text types their _i key (_ip for the
 * charlike/wordlike ones), as Solr's TextField has no doc values.
 * As a servlet it answers {"code":"0"} or {"code":"1","msg":...} for the "sql" parameter.
 */
public class CreateSqlValidator extends HttpServlet {
	public static final Logger logger = Logger.getLogger("zalsaza.CreateSqlValidator");
	private static final long serialVersionUID = 1L;

	/** The second pattern is for "create table if not exists": an existing table is no error there. */
	public static final String[] urlPatterns = { "/ydbcreatecheck", "/ydbcreatecheck_ifnotexists" };
	public static final boolean[] paramValues = { true, false };

	private static final String[] DEFAULT_FLAGS = { "_id", "_idm" };
	private static final String[] DEFAULT_TEXT_FLAGS = { "_i", "_ip" };
	private static final java.util.List<String> NON_TEXT = java.util.Arrays.asList("string", "int", "long", "float",
			"double", "tint", "tlong", "tfloat", "tdouble", "geopoint");

	final boolean refuseExisting;

	public CreateSqlValidator(boolean refuseExisting) {
		this.refuseExisting = refuseExisting;
	}

	/**
	 * Writes the schema XML of the statement into retExp; a statement that is no create table or
	 * names an unknown column type throws with the reason.
	 */
	public static boolean validate(String sql, StringBuffer retExp) throws JSQLParserException {
		Statement st = new CCJSqlParserManager().parse(new StringReader(sql));
		if (!(st instanceof CreateTable)) {
			throw new JSQLParserException("not a create table statement: " + sql);
		}
		CreateTable ct = (CreateTable) st;
		if (ct.getColumnDefinitions() == null || ct.getColumnDefinitions().isEmpty()) {
			throw new JSQLParserException("no columns in " + sql);
		}
		StringBuffer fields = new StringBuffer();
		for (ColumnDefinition col : ct.getColumnDefinitions()) {
			String type = col.getColDataType().getDataType().toLowerCase();
			if (!appendField(col.getColumnName(), type, fields)) {
				throw new JSQLParserException("unknown column type " + type + " of column " + col.getColumnName());
			}
			fields.append("\r\n");
		}
		retExp.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		retExp.append("<schema name=\"").append(ct.getTable().getName()).append("\" version=\"1.5\">\r\n");
		retExp.append("  <types>\r\n");
		SolrSchemaBuilder.appendFieldTypes(retExp);
		retExp.append("  </types>\r\n");
		retExp.append("  <fields>\r\n");
		retExp.append(fields);
		SolrSchemaBuilder.appendDynamicFields(retExp);
		retExp.append("  </fields>\r\n");
		retExp.append("</schema>\r\n");
		return true;
	}

	/**
	 * False with the reason in msg when the statement is wrong, its schema does not load or, with
	 * refuseExisting, the table exists already.
	 */
	public static boolean validate(String sql, StringBuffer msg, boolean refuseExisting) {
		try {
			StringBuffer xml = new StringBuffer();
			validate(sql, xml);
			new IndexSchemaImpl("validate", "validate", new InputSource(new StringReader(xml.toString())));
			if (refuseExisting) {
				String table = ((CreateTable) new CCJSqlParserManager().parse(new StringReader(sql))).getTable().getName();
				if (CacheExistenceChecker.isPartitionCached(table)) {
					msg.append("table " + table + " exists");
					return false;
				}
			}
			return true;
		} catch (Throwable e) {
			logger.info("validate " + sql, e);
			msg.append(String.valueOf(e.getMessage()));
			return false;
		}
	}

	private static boolean appendField(String name, String type, StringBuffer sb) {
		if (SolrSchemaBuilder.appendFieldXml(name, type, sb) || SolrSchemaBuilder.appendFieldXml(name, "y_" + type, sb)) {
			return true;
		}
		for (String flags : NON_TEXT.contains(type) ? DEFAULT_FLAGS : DEFAULT_TEXT_FLAGS) {
			if (SolrSchemaBuilder.appendFieldXml(name, "y_" + type + flags, sb)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String sql = String.valueOf(req.getParameter("sql"));
		StringBuffer msg = new StringBuffer();
		JSONObject jobj = new JSONObject();
		if (validate(sql, msg, this.refuseExisting)) {
			jobj.put("code", "0");
		} else {
			jobj.put("code", "1");
			jobj.put("msg", msg.toString());
		}
		resp.setContentType("application/json; charset=UTF-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = resp.getWriter();
		writer.println(jobj.toString());
	}
}
