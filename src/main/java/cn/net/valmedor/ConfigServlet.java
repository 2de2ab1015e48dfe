/*
 * Answers /config by first gathering key names into a TreeSet, so they come out sorted: either the
 * single requested key, or the union of the ydb config file's keys and the storm map's keys. Each
 * key is then looked up in UniqConfig's current storm conf first and, when that holds no value, in
 * the static storm map. Values are sent as their string form.
 */
package cn.net.valmedor;

import backtype.storm.utils.Storm_Utils;

import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The loaded config: for every key of ydb.yaml and storm.yaml (or only the one in "key"), the
 * value UniqConfig holds for it now (null when nothing sets it). Answers {"code":0,"conf":{...}}.
 */
public class ConfigServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String[] urlPatterns = { "/config" };

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		TreeSet<String> keys = new TreeSet<String>();
		String key = req.getParameter("key");
		// A requested key is reported even when neither source contains it; its value is then
		// null.
		if (key != null) {
			keys.add(key);
		} else {
			for (Object k : Storm_Utils.readYdbConf().keySet()) {
				keys.add(String.valueOf(k));
			}
			for (Object k : ((Map<?, ?>) UniqConfig.getStormMap()).keySet()) {
				keys.add(String.valueOf(k));
			}
		}
		JSONObject conf = new JSONObject();
		for (String k : keys) {
			Object v = UniqConfig.INSTANCE().getStormconf().get(k);
			if (v == null) {
				v = UniqConfig.getStormMap().get(k);
			}
			// JSONObject.NULL is used rather than Java null so that the key still appears in the
			// output.
			conf.put(k, v == null ? JSONObject.NULL : String.valueOf(v));
		}
		JSONObject ret = new JSONObject();
		ret.put("code", 0);
		ret.put("conf", conf);
		resp.setContentType("application/json; charset=UTF-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(ret.toString());
	}
}
