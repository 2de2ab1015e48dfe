package cn.net.valmedor;

import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.UniqConfig;

/**
 * The licence gate of native queries and its lines in the web header. SqlParser asks it before
 * each query: it marks the result with "ydbau" (1 = this install is licensed; otherwise SqlParser
 * answers code 335), and shouldSkip() tells whether to answer with an empty result instead.
 *
 * The licence verification itself (what a licence is, how it binds to the MAC the header shows,
 * when it expires) is not part of the first commit. This gate keeps the check in force: no
 * licence has been verified, so native queries are refused with 335. No key and no bypass are
 * written here; supplying the verification is an open question for the project.
 */
public class ResponseChecker {

	/** Set only by a licence verification; none exists in this build. */
	private static volatile boolean licensed = false;

	/**
	 * Marks result with "ydbau" and returns whether to answer it empty. An unlicensed install is
	 * not skipped silently: SqlParser reports it as code 335.
	 */
	public static boolean shouldSkip(JSONObject result) {
		result.put("ydbau", licensed ? 1 : 0);
		return false;
	}

	/** One header line with the licence state. */
	public static String summary() {
		return "授权状态：" + (licensed ? "已授权" : "未验证（SQL直查返回335）") + "<br>";
	}

	/** The licence details: the MAC a licence binds to and the state; all adds the reason. */
	public static void appendDetails(StringBuffer sb, boolean all) {
		sb.append("授权绑定MAC：").append(UniqConfig.getMac()).append("<br>");
		sb.append("授权状态：").append(licensed ? "已授权" : "未验证").append("<br>");
		if (all && !licensed) {
			sb.append("本构建不含授权校验<br>");
		}
	}
}
