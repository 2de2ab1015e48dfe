package cn.net.zalsaza.ydb.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The demo mains of the first commit, run as a user runs them, with what they print checked. The
 * parser and core mains are in DemoMainsCoreTest.
 */
public class DemoMainsTest {
	static final String[] NONE = new String[0];

	static List<String> lines(MainRun.Main main) throws Exception {
		return Arrays.asList(MainRun.out(main).split("\n"));
	}

	@Test
	public void mainsPrintTheirResults() throws Exception {
		// ascending by file size
		assertEquals("[TestSort [key=4, filesize=1], TestSort [key=2, filesize=2], TestSort [key=3, filesize=3],"
				+ " TestSort [key=6, filesize=4], TestSort [key=5, filesize=6], TestSort [key=1, filesize=10]]",
				MainRun.out(() -> cn.net.valmedor.TestSort.main(NONE)).replace("\n", "").trim());

		// every combination, the last array running fastest
		List<String> product = lines(() -> cn.net.valmedor.ProductIterator.main(NONE));
		assertEquals(12, product.size());
		assertEquals(Arrays.asList("A,1,C", "A,1,D", "A,2,C"), product.subList(0, 3));
		assertEquals("C,2,D", product.get(11));

		// for search only the longest grams, for the index every length from min to max
		List<String> chepai = lines(() -> cn.net.zalsaza.ydb.tokenizer.ChepaiAnalyzer.main(NONE));
		int search = chepai.indexOf("当前使用的分词器：ChepaiAnalyzer,forsearch:true,keyWord:中华人民共和国");
		assertEquals(Arrays.asList("4@中华人民", "4@华人民共", "4@人民共和", "4@民共和国"), chepai.subList(search + 2, search + 6));
		int index = chepai.indexOf("当前使用的分词器：ChepaiAnalyzer,forsearch:false,keyWord:123456");
		assertEquals("1@1", chepai.get(index + 2));
		assertEquals("5@23456", chepai.get(chepai.size() - 1));

		// words, then grams of 2 and 3 words, lower case
		List<String> text = lines(() -> cn.net.zalsaza.ydb.tokenizer.SimpleTextAnalyzer.main(NONE));
		assertTrue(text.contains("1@02727258623435522k"));
		assertTrue(text.contains("2@李某"));
		assertEquals("3@示例路", text.get(text.size() - 1));

		assertEquals("select", MainRun.out(() -> cn.net.zalsaza.ydb.handle.hooks.Ya100DriverRunHook.main(NONE)).trim());
	}
}
