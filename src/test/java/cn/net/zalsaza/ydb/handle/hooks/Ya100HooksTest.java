/*
 * Checks that each hook class set under a Hive configuration key is created by HookUtils from that
 * key and, when called, writes a recognizable log line. setUp fills a fresh HiveConf with the
 * class names and attaches an appender to the root logger that records each message's text in a
 * list. The test then loads the hooks key by key, calls them with contexts built by hand, and
 * searches that list with loggedWith. The appender must be attached before the first hook is
 * loaded, and tearDown removes it.
 */
package cn.net.zalsaza.ydb.handle.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.conf.HiveConf.ConfVars;
import org.apache.hadoop.hive.ql.HiveDriverRunHook;
import org.apache.hadoop.hive.ql.HiveDriverRunHookContextImpl;
import org.apache.hadoop.hive.ql.QueryPlan;
import org.apache.hadoop.hive.ql.hooks.ExecuteWithHookContext;
import org.apache.hadoop.hive.ql.hooks.Hook;
import org.apache.hadoop.hive.ql.hooks.HookContext;
import org.apache.hadoop.hive.ql.hooks.HookUtils;
import org.apache.hadoop.hive.ql.hooks.PostExecute;
import org.apache.hadoop.hive.ql.hooks.PreExecute;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.hooks.WriteEntity;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveSemanticAnalyzerHook;
import org.apache.hadoop.hive.ql.parse.HiveSemanticAnalyzerHookContextImpl;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hive.service.cli.session.HiveSessionHook;
import org.apache.hive.service.cli.session.HiveSessionHookContext;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The hooks named in hive-site keys, loaded by Hive's own HookUtils as the Driver and the
 * HiveServer2 session manager load them, then called.
 */
public class Ya100HooksTest {
	/**
	 * Message texts in the order log4j delivered them; the list is synchronized because log4j may
	 * call append from any thread that logs.
	 */
	private final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Appender with no layout: append keeps only the message, through String.valueOf, so a null
	 * message is stored as "null" instead of failing.
	 */
	private final AppenderSkeleton capture = new AppenderSkeleton() {
		protected void append(LoggingEvent e) {
			logged.add(String.valueOf(e.getMessage()));
		}
		public void close() {
		}
		// Returning false lets log4j use the appender without any layout being configured.
		public boolean requiresLayout() {
			return false;
		}
	};
	private HiveConf conf;

	@Before
	public void setUp() {
		// Attached before the hooks are loaded, so messages logged while the hooks are created and
		// run are captured too.
		Logger.getRootLogger().addAppender(capture);
		conf = new HiveConf();
		// PREEXECHOOKS holds two comma-separated classes, and HookUtils returns them in that
		// order; the casts of pre.get(0) and pre.get(1) rely on it.
		conf.set(ConfVars.PREEXECHOOKS.varname, Ya100PreExecute.class.getName() + "," + Ya100ExecuteWithHookContext.class.getName());
		conf.set(ConfVars.POSTEXECHOOKS.varname, Ya100PostExecute.class.getName());
		conf.set(ConfVars.HIVE_DRIVER_RUN_HOOKS.varname, Ya100DriverRunHook.class.getName());
		conf.set(ConfVars.SEMANTIC_ANALYZER_HOOK.varname, Ya100SemanticAnalyzerHook.class.getName());
		conf.set(ConfVars.QUERYREDACTORHOOKS.varname, Ya100Redactor.class.getName());
		conf.set(ConfVars.HIVE_SERVER2_SESSION_HOOK.varname, Ya100SessionHook.class.getName());
	}

	@After
	public void tearDown() {
		// Detached after each test so the root logger stops feeding this instance's list.
		Logger.getRootLogger().removeAppender(capture);
	}

	/**
	 * Substring match over every captured message, so a hook's prefix plus the query text is
	 * enough. It returns true on the first hit and false when nothing matched or nothing was
	 * logged.
	 */
	private boolean loggedWith(String part) {
		for (String s : logged) {
			if (s.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void hooksLoadFromTheirKeysAndRun() throws Exception {
		String sql = "select * from spark_ya100 where ydb_sex='女' limit 10";
		// the redactor Hive applies to every logged query text leaves it as it is
		assertEquals(sql, HookUtils.redactLogString(conf, sql));
		// The redactor also logs the text it was given, which shows it was loaded from
		// QUERYREDACTORHOOKS and actually called.
		assertTrue(loggedWith("redactQuery: " + sql));

		// Each driver-run hook gets one context carrying the query text, and that context is used
		// for both the pre and the post call.
		for (HiveDriverRunHook h : HookUtils.getHooks(conf, ConfVars.HIVE_DRIVER_RUN_HOOKS, HiveDriverRunHook.class)) {
			HiveDriverRunHookContextImpl ctx = new HiveDriverRunHookContextImpl(conf, sql);
			h.preDriverRun(ctx);
			h.postDriverRun(ctx);
		}
		assertTrue(loggedWith("preDriverRun: " + sql));
		assertTrue(loggedWith("postDriverRun: " + sql));

		List<HiveSemanticAnalyzerHook> sa = HookUtils.getHooks(conf, ConfVars.SEMANTIC_ANALYZER_HOOK, HiveSemanticAnalyzerHook.class);
		assertEquals(1, sa.size());
		HiveSemanticAnalyzerHookContextImpl sctx = new HiveSemanticAnalyzerHookContextImpl();
		sctx.setConf(conf);
		sctx.setCommand(sql);
		ASTNode ast = new ASTNode();
		// preAnalyze must return the very AST instance it received, not a copy or a new tree.
		assertSame(ast, sa.get(0).preAnalyze(sctx, ast));
		// postAnalyze gets an empty task list; the test only requires that it does not throw.
		sa.get(0).postAnalyze(sctx, new ArrayList());

		// The pre-execute hook logs the query text it takes from the session state, so setCmd must
		// come before its run.
		SessionState ss = new SessionState(conf);
		ss.setCmd(sql);
		List<Hook> pre = HookUtils.getHooks(conf, ConfVars.PREEXECHOOKS, Hook.class);
		assertEquals(2, pre.size());
		((PreExecute) pre.get(0)).run(ss, new HashSet<ReadEntity>(), new HashSet<WriteEntity>(), null);
		assertTrue(loggedWith("Ya100PreExecute  run: " + sql));
		// Only the plan, conf, user, address and operation id are filled; the hook type is set
		// next because the asserted log line contains it.
		HookContext hctx = new HookContext(new QueryPlan(), conf, null, "ydbuser", "127.0.0.1", "op1");
		hctx.setHookType(HookContext.HookType.PRE_EXEC_HOOK);
		((ExecuteWithHookContext) pre.get(1)).run(hctx);
		assertTrue(loggedWith("Ya100ExecuteWithHookContext run: PRE_EXEC_HOOK"));
		// Post-execute hooks are cast to PostExecute and run with empty input and output sets; no
		// log line is asserted for them.
		for (Hook h : HookUtils.getHooks(conf, ConfVars.POSTEXECHOOKS, Hook.class)) {
			((PostExecute) h).run(ss, new HashSet<ReadEntity>(), new HashSet<WriteEntity>(), null, null);
		}

		// The session hook context answers with the test's conf, user "ydbuser" and handle "s1";
		// the asserted log line carries the user.
		for (HiveSessionHook h : HookUtils.getHooks(conf, ConfVars.HIVE_SERVER2_SESSION_HOOK, HiveSessionHook.class)) {
			h.run(new HiveSessionHookContext() {
				public HiveConf getSessionConf() {
					return conf;
				}
				public String getSessionUser() {
					return "ydbuser";
				}
				public String getSessionHandle() {
					return "s1";
				}
			});
		}
		assertTrue(loggedWith("Ya100SessionHook  run: ydbuser"));
	}
}
