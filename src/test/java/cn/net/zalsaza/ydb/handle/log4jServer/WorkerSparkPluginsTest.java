/*
 * Starts a one-thread local SparkContext with SparkJavaSerializer as spark.serializer and
 * WorkerJvmSource registered as the metrics source named jvm. It then checks that SparkEnv picked
 * up both and that a reduceByKey shuffle still yields correct counts. The delayed worker start is
 * switched off first, through WorkerLogAppendersTest's switch, before any class of this package
 * runs.
 */
package cn.net.zalsaza.ydb.handle.log4jServer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.metrics.source.Source;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.Tuple2;
import scala.collection.JavaConversions;

/** SparkJavaSerializer as spark.serializer and WorkerJvmSource as a metrics source of a local SparkContext. */
public class WorkerSparkPluginsTest {
	static final String PKG = "cn.net.zalsaza.ydb.handle.log4jServer.";

	@BeforeClass
	public static void noDelayedWorkerStart() throws Exception {
		WorkerLogAppendersTest.noDelayedWorkerStart();
	}

	@Test
	public void serializerAndJvmSourceRunInALocalSparkContext() {
		SparkConf conf = new SparkConf().setMaster("local[1]").setAppName("ydb-plugins")
				.set("spark.driver.host", "127.0.0.1").set("spark.ui.enabled", "false")
				.set("spark.serializer", PKG + "SparkJavaSerializer")
				.set("spark.metrics.conf.*.source.jvm.class", PKG + "WorkerJvmSource");
		JavaSparkContext sc = new JavaSparkContext(conf);
		try {
			assertEquals(PKG + "SparkJavaSerializer", SparkEnv.get().serializer().getClass().getName());
			// getSourcesByName returns a Scala sequence, converted here to a Java list; exactly
			// one source may carry the name jvm.
			List<Source> jvm = JavaConversions.seqAsJavaList(SparkEnv.get().metricsSystem().getSourcesByName("jvm"));
			assertEquals(1, jvm.size());
			assertEquals(PKG + "WorkerJvmSource", jvm.get(0).getClass().getName());

			// a shuffle moves its rows through the serializer
			JavaPairRDD<String, Integer> counts = sc.parallelize(Arrays.asList("a", "b", "a"), 2)
					.mapToPair(s -> new Tuple2<String, Integer>(s, 1)).reduceByKey((a, b) -> a + b);
			// "a" occurs twice across the two partitions, so after the shuffle its summed count is
			// 2.
			assertEquals(Integer.valueOf(2), counts.collectAsMap().get("a"));
		} finally {
			// Stopped in finally so the context is released even when an assertion fails, since
			// Spark allows only one active context per JVM.
			sc.stop();
		}
	}
}
