package cn.net.valmedor;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Statistics and error records (SQL timings, errors, pool and worker heartbeats), one log line
 * each on the "zalsaza.SqlStatLogger" logger. Also holds the column lists of the built-in
 * schemas that IndexSchema uses instead of a schema file.
 */
public class SqlStatLogger {
	public static final Logger LOG = Logger.getLogger("zalsaza.SqlStatLogger");

	/**
	 * Columns of the y_system_* tables. The name suffix tells type and flags: _syn a string that
	 * is indexed, _sny a string that is only stored, _lyn an indexed long.
	 */
	public static final String SYSTEM_SCHEMA = "ydbtype_syn y_string_id, ydbsubtype_syn y_string_id, ydbop_syn y_string_id, "
			+ "log_all y_ydbtext_ism, reqid_syn y_string_id, timelen_lyn y_long_id, "
			+ "y_seg_uuid_sny y_string_s, ydbtime_sny y_string_s, localip_syn y_string_id, localpid_syn y_string_id, "
			+ "workerindex_syn y_string_id, ydbsz_lyn y_long_id";

	/** Only the fallback schema has this field. */
	public static final String FALLBACK_MARKER_FIELD = "ydb_schema_notfound_syn";

	/** What IndexSchema.INSTANCE caches when no schema file could be read. */
	public static final String FALLBACK_SCHEMA = FALLBACK_MARKER_FIELD + " y_string_id";

	public static void log(String type, String subType, String op, String value, Map<String, String> ext) {
		StringBuilder sb = new StringBuilder();
		sb.append(type).append('\t').append(subType).append('\t').append(op);
		if (ext != null) {
			for (Map.Entry<String, String> e : ext.entrySet()) {
				sb.append('\t').append(e.getKey()).append('=').append(e.getValue());
			}
		}
		sb.append('\t').append(value);
		LOG.info(sb.toString());
	}

	public static void logStat(String type, String subType, String op, String value, Map<String, String> ext) {
		log(type, subType, op, value, ext);
	}

	public static void record(String type, String subType, String op, String value, Map<String, String> ext) {
		log(type, subType, op, value, ext);
	}
}
