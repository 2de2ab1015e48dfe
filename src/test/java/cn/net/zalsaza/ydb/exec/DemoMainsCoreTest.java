package cn.net.zalsaza.ydb.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The parser and core demo mains of the first commit, run as a user runs them, with what they
 * print checked where the code fixes it (DemoMainsTest has the others).
 */
public class DemoMainsCoreTest {
	static final String[] NONE = new String[0];

	static String out(MainRun.Main main) throws Exception {
		return MainRun.out(main).trim();
	}

	static List<String> lines(MainRun.Main main) throws Exception {
		return Arrays.asList(out(main).split("\r?\n"));
	}

	@Test
	public void mainsPrintTheirResults() throws Exception {
		// the native request of a count with filters (the global id is made per run)
		String params = out(() -> cn.net.valmedor.SqlParser.main(NONE));
		assertTrue(params, params.startsWith("ydb.sql.global.id="));
		assertEquals("ydb.tablename=ydb_example_shu&facet.cross.offset=0&facet.cross.limit=1&facet.cross.fl=higoempty_countall_l"
				+ "&facet.field=higoempty_foronlystat&ydb.partions=200w&fq=(ydb_province:上海+OR+ydb_blood:(A+OR+B))"
				+ "&fq=-higoempty_emptydoc_s:1&ydb.parser.colsrawnames=count(*)&ydb.parser.colsaliasnames=count1__all__2",
				params.substring(params.indexOf('&') + 1));

		// Y-functions over ya100_pipe go down as they are
		assertEquals(Arrays.asList("select Ycount('*',ya100_pipe) from ydb_example_shu",
				"select * from ydb_example_shu where Yfilter('ydb_example_shu','ydbpartion='3000w'',ya100_pipe) limit 10"),
				lines(() -> cn.net.valmedor.SqlRouter.main(NONE)));
		assertEquals("/*ydb.pushdown('->')*/ select count(*) from MyClass where (id=1) and  ydbkv='ydb.delete.query:true'  /*('<-')pushdown.ydb*/",
				out(() -> cn.net.valmedor.DeleteParser.main(NONE)));
		assertEquals("/*ydb.pushdown('->')*/ select count(*) from y_system_log where ydbkv='ydb.reader.pause:true'"
				+ " and ydbkv='ydb.reader.pause.secs:3600'  /*('<-')pushdown.ydb*/", out(() -> cn.net.valmedor.PauseKafkaParser.main(NONE)));
		assertEquals("/*ydb.pushdown('->')*/ show tables  abc /*('<-')pushdown.ydb*/", out(() -> cn.net.valmedor.ShowTablesParser.main(NONE)));
		// only tables that exist are rewritten: ydb_example_shu and dd do not, Spark gets them (null)
		assertEquals("null", out(() -> cn.net.valmedor.DescParser.main(NONE)));
		assertEquals("null", out(() -> cn.net.valmedor.DropTableParser.main(NONE)));
		assertEquals("null", out(() -> cn.net.valmedor.TruncateTableParser.main(NONE)));
		assertEquals("null", out(() -> cn.net.valmedor.ShowPartitionsParser.main(NONE)));
		// parses the export and prints nothing
		assertEquals("", out(() -> cn.net.valmedor.ExportParser.main(NONE)));
		// only a leading @ydbonly is taken off
		assertEquals(Arrays.asList("null", "select * from ydb_example_shu where Yfilter('ydb_example_shu','ydbpartion='3000w'',ya100_pipe) limit 10"),
				lines(() -> cn.net.valmedor.YdbOnlyParser.main(NONE)));

		List<String> adapter = lines(() -> cn.net.zalsaza.ydb.handle.adapter.AdapterParser.main(NONE));
		assertEquals(3, adapter.size());
		assertEquals("MdrillInfo [ validateinfo=, validate=true,cmdType=mdrill, hasgroupby=false, columnName=[count1__all__2],"
				+ " columnType=[bigint],mdrillsql=select count(*) as count1__all__2 from y_system_log   where  (  (  content = '辽宁')"
				+ " OR (  log_hour IN ( '昆仑', '河南')))   and  ydbkv='ydb.apapter.limit:1'  limit 1,rows=0]", adapter.get(1));
		assertEquals("select sum(cast(r[0] as bigint)) as count1__all__2 from default.ydb1 where YSQL('from ydb1',' select count(*) as count1__all__2"
				+ " from y_system_log   where  (  (  content = '辽宁') OR (  log_hour IN ( '昆仑', '河南')))   and  ydbkv=\"ydb.apapter.limit:1\""
				+ "  limit 1 ','segment')  limit 1", adapter.get(2));
		assertEquals("ydb_raw_query_s like 'YBroadCastQuery@term@nickname@0@test124'",
				out(() -> cn.net.zalsaza.ydb.handle.adapter.BrocastInParser.main(NONE)));

		// one line each, ended by \r\n
		List<String> dynamic = lines(() -> cn.net.valmedor.SolrSchemaBuilder.main(NONE));
		assertEquals(97, dynamic.stream().filter(l -> l.startsWith("<dynamicField name=\"*_y_")).count());
		assertTrue(dynamic.contains("<dynamicField name=\"*_y_text_is\" type=\"text\" indexed=\"true\" stored=\"true\" docValues=\"false\""
				+ " omitNorms=\"true\" omitTermFreqAndPositions=\"true\" multiValued=\"true\" />"));
		// log_all of the system table is multi-valued
		assertEquals("true", out(() -> org.apache.solr.schema.IndexSchema.main(NONE)));
		assertEquals(Arrays.asList("3.111111111111111", "3.111111111111111"), lines(() -> cn.net.valmedor.DefaultDocValues.main(NONE)));
		assertEquals(Arrays.asList("[111, 3@@133]", "[111@@3@@133, de]", "[, 3@@133]"),
				lines(() -> cn.net.zalsaza.ydb.utils.StringUtils.main(NONE)));

		// the pushdown markers as patterns, then two sizes taken from the memory of this JVM
		List<String> conf = lines(() -> cn.net.zalsaza.ydb.utils.UniqConfig.main(NONE));
		assertEquals("/\\*\\s*?ydb\\.pushdown\\s*?\\(\\s*?'-[>]*'\\s*?\\)\\s*?\\*/", conf.get(0));
		assertEquals("/\\*\\s*?\\(\\s*?'[<]*-'\\s*?\\)\\s*?pushdown\\.ydb\\s*?\\*/", conf.get(1));
		assertTrue(Double.parseDouble(conf.get(2)) > 0 && Long.parseLong(conf.get(3)) > 0);

		assertEquals(Arrays.asList("3458764513820540928", "0.0", "0.0"), lines(() -> cn.net.zalsaza.ydb.handle.fun.YMortonHash.main(NONE)));
		assertEquals(Arrays.asList("3458801646804820611", "0.2999998815357685", "0.39999992586672306"),
				lines(() -> cn.net.zalsaza.ydb.handle.fun.YMortonUnHash.main(NONE)));
		assertEquals("15.742924897295843", out(() -> cn.net.zalsaza.ydb.handle.fun.YMortonHashDistance.main(NONE)));
		assertEquals("xxx", out(() -> cn.net.zalsaza.ydb.handle.YdbImportInputFormat.main(NONE)));
	}

	/**
	 * YdbTimeoutSubmitService.main keeps its pools busy for an hour (tasks of 10 to 20 s): it runs
	 * in its own JVM, as a user starts it, and is stopped once the first segments started. Its pool
	 * of 3 threads starts segments 1, 2 and 3 first.
	 */
	@Test
	public void timeoutSubmitServiceStartsSegmentsOnItsPool() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), "cn.net.zalsaza.ydb.utils.YdbTimeoutSubmitService").redirectError(ProcessBuilder.Redirect.DISCARD)
						.start();
		TreeSet<Long> started = new TreeSet<Long>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while (started.size() < 3 && (line = in.readLine()) != null) {
				System.out.println(line);
				assertTrue(line, line.matches("\\d+@thread\\d+@\\d+ start \\d+"));
				started.add(Long.parseLong(line.substring(0, line.indexOf('@'))));
			}
		} finally {
			p.destroyForcibly().waitFor();
		}
		assertEquals("[1, 2, 3]", started.toString());
	}
}
