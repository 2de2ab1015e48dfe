package cn.net.valmedor;

import backtype.storm.utils.Storm_Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * Settings of a statement's job: the statement text the SQL service set ("ydb.adapter.sql"), and the
 * ydb config carried into the job so the executor side reads the same settings.
 */
public class ConfigInitializer {
	private static Logger LOG = Logger.getLogger("zalsaza.ConfigInitializer");

	/** Set by the SQL service (hiveContext.setConf) to the text of the statement it runs. */
	public static final String QUERY_KEY = "ydb.adapter.sql";

	/**
	 * Copies the ydb config (ydb.yaml) into the job for every key the job does not set yet, so that
	 * UniqConfig.initByHadoopConf(job), which replaces the yaml source, keeps those settings.
	 */
	public static void init(JobConf job) {
		Map conf = Storm_Utils.readYdbConf();
		int n = 0;
		for (Object o : conf.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getKey() != null && e.getValue() != null && job.get(String.valueOf(e.getKey())) == null) {
				job.set(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
				n++;
			}
		}
		LOG.info("ConfigInitializer set " + n + " keys");
	}

	/** The statement's text, "" when the job does not carry one. */
	public static String getQuery(JobConf job) {
		return job.get(QUERY_KEY, "");
	}

	/** Collapses line breaks and runs of blanks into single spaces, trimmed. */
	public static String normalize(String sql) {
		return sql.replaceAll("\\s+", " ").trim();
	}

	/** URL-decodes text that holds %-escapes; anything that does not decode stays as it is. */
	public static String mayDecode(String s) {
		if (s == null || s.indexOf('%') < 0) {
			return s;
		}
		try {
			return URLDecoder.decode(s, "utf-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}
}
