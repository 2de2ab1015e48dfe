package cn.net.zalsaza.ydb.handle.log4jServer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The worker appenders named in a log4j config (as the executors' log4j.properties names them) write the log. */
public class WorkerLogAppendersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Loading these classes calls ServerLazyStart.start(), whose thread brings up a whole worker from the
	 * shipped config 90 s later (socket, heartbeat, import threads, UniqConfig taken from a Hadoop conf):
	 * in the test JVM the other tests share, it is marked as already started.
	 */
	@BeforeClass
	public static void noDelayedWorkerStart() throws Exception {
		java.lang.reflect.Field started = ServerLazyStart.class.getDeclaredField("hasstart");
		started.setAccessible(true);
		started.setBoolean(null, true);
	}

	@After
	public void tearDown() {
		LogManager.resetConfiguration();
	}

	@Test
	public void dayRollAndFileRollWriteTheLog() throws Exception {
		File day = new File(tmp.getRoot(), "worker-day.log");
		File roll = new File(tmp.getRoot(), "worker-file.log");
		Properties p = new Properties();
		p.setProperty("log4j.logger.zalsaza.worker", "INFO, day, roll");
		p.setProperty("log4j.additivity.zalsaza.worker", "false");
		p.setProperty("log4j.appender.day", "cn.net.zalsaza.ydb.handle.log4jServer.WorkerDayRoll");
		p.setProperty("log4j.appender.day.File", day.getPath());
		p.setProperty("log4j.appender.day.DatePattern", "'.'yyyy-MM-dd");
		p.setProperty("log4j.appender.day.layout", "org.apache.log4j.PatternLayout");
		p.setProperty("log4j.appender.day.layout.ConversionPattern", "%p %c %m%n");
		p.setProperty("log4j.appender.roll", "cn.net.zalsaza.ydb.handle.log4jServer.WorkerFileRoll");
		p.setProperty("log4j.appender.roll.File", roll.getPath());
		p.setProperty("log4j.appender.roll.MaxFileSize", "10MB");
		p.setProperty("log4j.appender.roll.MaxBackupIndex", "2");
		p.setProperty("log4j.appender.roll.layout", "org.apache.log4j.PatternLayout");
		p.setProperty("log4j.appender.roll.layout.ConversionPattern", "%p %c %m%n");
		PropertyConfigurator.configure(p);

		Logger.getLogger("zalsaza.worker").info("worker 启动");

		String expected = "INFO zalsaza.worker worker 启动";
		assertTrue(new String(Files.readAllBytes(day.toPath()), StandardCharsets.UTF_8).contains(expected));
		assertTrue(new String(Files.readAllBytes(roll.toPath()), StandardCharsets.UTF_8).contains(expected));
	}
}
