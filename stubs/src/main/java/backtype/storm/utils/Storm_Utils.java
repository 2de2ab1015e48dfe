package backtype.storm.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the config reader of the maker's Storm fork (backtype.storm.utils.Storm_Utils): only
 * the members the project calls. It reads real YAML files with snakeyaml.
 *
 * Where the files are found: when the system property storm.home is set (the start points at the
 * install folder, as YdbHttpServer also expects), in its conf folder; otherwise on the classpath.
 * readYdbConf() reads ydb.yaml, readStormConfig() reads storm.yaml. A file found nowhere is an
 * error, as a missing storm.yaml is in Storm. A string value may name system properties as ${name}
 * (e.g. ${user.dir}), which are put in when the file is read, so the shipped files need no absolute paths.
 */
public class Storm_Utils {
	public static final String YDB_CONF = "ydb.yaml";
	public static final String STORM_CONF = "storm.yaml";

	public static Map readYdbConf() {
		return readYaml(YDB_CONF);
	}

	public static Map readStormConfig() {
		return readYaml(STORM_CONF);
	}

	/**
	 * Numbers are narrowed to int, strings are parsed; anything else (null included) throws
	 * IllegalArgumentException.
	 */
	public static int getInt(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		if (o instanceof String) {
			return Integer.parseInt(((String) o).trim());
		}
		throw new IllegalArgumentException("Don't know how to convert " + o + " to int");
	}

	/** The conf folder the start points at, or null when storm.home is unset. */
	public static File confDir() {
		String home = System.getProperty("storm.home");
		return home == null ? null : new File(home, "conf");
	}

	static String expand(String value) {
		Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = System.getProperty(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static Map readYaml(String name) {
		try {
			InputStream in;
			File dir = confDir();
			if (dir != null && new File(dir, name).isFile()) {
				in = new FileInputStream(new File(dir, name));
			} else {
				in = Thread.currentThread().getContextClassLoader() == null ? null
						: Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
				if (in == null) {
					in = Storm_Utils.class.getClassLoader().getResourceAsStream(name);
				}
			}
			if (in == null) {
				throw new RuntimeException("config file " + name + " found neither in "
						+ (dir == null ? "${storm.home}/conf (storm.home unset)" : dir.getPath()) + " nor on the classpath");
			}
			try {
				Object loaded = new Yaml().load(in);
				// An empty file loads as null: no keys.
				Map conf = loaded == null ? new HashMap() : new HashMap((Map) loaded);
				for (Object key : conf.keySet()) {
					if (conf.get(key) instanceof String) {
						conf.put(key, expand((String) conf.get(key)));
					}
				}
				return conf;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("reading " + name, e);
		}
	}
}
