/*
 * Starts an embedded Jetty server on a free loopback port, mounts one CreateSqlValidator servlet
 * per URL pattern with its matching parameter value, and checks over HTTP that a valid
 * create-table statement answers code "0" while an unknown column type answers code "1" with a
 * message naming both the type and the column.
 */
package cn.net.valmedor;

import static org.junit.Assert.assertEquals;

import cn.net.zalsaza.ydb.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class CreateSqlValidatorTest {
	private static JSONObject get(int port, String path, String sql) throws Exception {
		// The statement is URL-encoded into the sql query parameter, so its spaces and parentheses
		// arrive intact.
		URL url = new URL("http://127.0.0.1:" + port + path + "?sql=" + URLEncoder.encode(sql, "UTF-8"));
		try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole response body as one token, which is
			// then parsed as JSON.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	@Test
	public void servletAnswersGoodAndBadStatements() throws Exception {
		StorageTestSupport.base();

		Server server = new Server();
		SocketConnector connector = new SocketConnector();
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back after start.
		connector.setPort(0);
		server.addConnector(connector);
		Context context = new Context(server, "/", Context.SESSIONS);
		for (int i = 0; i < CreateSqlValidator.urlPatterns.length; i++) {
			context.addServlet(new ServletHolder(new CreateSqlValidator(CreateSqlValidator.paramValues[i])), CreateSqlValidator.urlPatterns[i]);
		}
		server.start();
		try {
			int port = connector.getLocalPort();
			String path = CreateSqlValidator.urlPatterns[0];
			assertEquals("0", get(port, path, "create table t1(a string, b long)").getString("code"));
			JSONObject bad = get(port, path, "create table t1(a string, b nosuchtype)");
			assertEquals("1", bad.getString("code"));
			assertEquals("unknown column type nosuchtype of column b", bad.getString("msg"));
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			server.stop();
		}
	}
}
