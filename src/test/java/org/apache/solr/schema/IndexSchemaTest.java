/*
 * These tests check how IndexSchema turns column declarations into Solr fields. Schemas come from
 * three sources: a column-list string, the XML that CreateSqlValidator writes for a create
 * statement, and a schema file on disk that is loaded by table. The assertions check field
 * classes, the indexed, stored, docValues and multiValued flags, and the names
 * SolrSchemaBuilder.buildDynamicFieldName derives. config must run before any test, because the
 * loads go through StorageTestSupport.base() setup.
 */
package org.apache.solr.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.CreateSqlValidator;
import cn.net.valmedor.SolrSchemaBuilder;
import cn.net.valmedor.SqlStatLogger;
import cn.net.valmedor.StorageTestSupport;
import cn.net.zalsaza.ydb.tokenizer.TokenizerFactoriesTest;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

public class IndexSchemaTest {
	@BeforeClass
	public static void config() throws Exception {
		StorageTestSupport.base();
	}

	/** Every column type SolrSchemaBuilder knows, in its bare and its full key form. */
	@Test
	public void schemaFromColumns() {
		// Each column is a comma-separated "name type" pair, named a to w, so that every type
		// under test gets a one-letter column.
		IndexSchema schema = IndexSchema.INSTANCEYA100NonCache("a string, b long, c double, d simpletext, e tint, f tlong, "
				+ "g tfloat, h tdouble, i int, j float, k text, l cjk, m charlike, n ydblike, o ydbtext, p y_ydbtext_ism, "
				+ "q y_ydblike_ismp, r wordlike, s charlike_two_five, t geopoint, u y_string_idm, v y_simpletext_isp, w y_long_s");
		// The expected list shows getFieldNamelist keeping declaration order, with all 23 names.
		assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r",
				"s", "t", "u", "v", "w"), schema.getFieldNamelist());

		SchemaField a = schema.getField("a");
		assertTrue(a.getType() instanceof StrField);
		// A string column is indexed and has doc values, but is neither stored nor multi-valued.
		assertTrue(a.indexed() && a.hasDocValues() && !a.stored() && !a.multiValued());
		assertEquals("y_string_id", SolrSchemaBuilder.buildDynamicFieldName(a.getType(), a));
		assertTrue(schema.getFieldType("b") instanceof TrieLongField);
		assertTrue(schema.getFieldType("c") instanceof TrieDoubleField);
		// The t-prefixed int type has precision step 8 while plain int (column i) has 0, so the
		// two types differ even though both are TrieFields.
		assertEquals(8, ((TrieField) schema.getFieldType("e")).getPrecisionStep());
		assertEquals(0, ((TrieField) schema.getFieldType("i")).getPrecisionStep());
		assertEquals("y_tlong_id", SolrSchemaBuilder.buildDynamicFieldName(schema.getFieldType("f"), schema.getField("f")));

		// text columns: the project's tokenizer factories, no doc values
		SchemaField d = schema.getField("d");
		assertTrue(d.getType() instanceof TextField);
		assertEquals("simpletext", d.getType().getTypeName());
		assertTrue(d.indexed() && !d.hasDocValues() && d.multiValued());
		// The analyzer class is compared by name only.
		assertEquals("org.apache.solr.analysis.TokenizerChain", d.getType().getIndexAnalyzer().getClass().getName());
		assertEquals("y_simpletext_i", SolrSchemaBuilder.buildDynamicFieldName(d.getType(), d));
		assertEquals("textcjk", schema.getFieldType("l").getTypeName());
		assertFalse(schema.getField("m").omitTermFreqAndPositions());

		// YMultiValued: only the "m" text keys carry it
		assertFalse(SolrSchemaBuilder.YdbmultiValued(schema.getField("o")));
		assertTrue(SolrSchemaBuilder.YdbmultiValued(schema.getField("p")));
		assertEquals("y_ydbtext_ism", SolrSchemaBuilder.buildDynamicFieldName(schema.getFieldType("p"), schema.getField("p")));
		assertEquals("y_ydblike_ismp", SolrSchemaBuilder.buildDynamicFieldName(schema.getFieldType("q"), schema.getField("q")));
		assertTrue(schema.getField("t").multiValued());
		assertTrue(schema.getField("u").multiValued());
		assertEquals("simpletextposition", schema.getFieldType("v").getTypeName());
		SchemaField w = schema.getField("w");
		// This column type gives a stored-only field, with no index and no doc values.
		assertTrue(w.stored() && !w.indexed() && !w.hasDocValues());

		// dynamic fields come from the "*_y_..." patterns
		assertTrue(schema.getFieldType("x_y_tint_id") instanceof TrieIntField);
		// getFieldOrNull returns null for an unknown name, whereas getField is only called here on
		// declared columns.
		assertEquals(null, schema.getFieldOrNull("nosuchfield"));
	}

	/** An ik column: the IK tokenizer splits Chinese text into words when indexing, smartly when querying. */
	@Test
	public void ikColumnSplitsChineseWords() throws Exception {
		String sql = "create table notes(title string, body ik)";
		StringBuffer msg = new StringBuffer();
		// The three-argument validate returns whether the statement is valid and writes any error
		// text into msg, which then serves as the assertion message.
		assertTrue(msg.toString(), CreateSqlValidator.validate(sql, msg, false));
		StringBuffer xml = new StringBuffer();
		// The two-argument validate fills the buffer with the schema XML for the statement.
		CreateSqlValidator.validate(sql, xml);
		// The schema is parsed straight from that in-memory XML, so no file is written.
		IndexSchema schema = new IndexSchemaImpl("notes", "notes", new InputSource(new StringReader(xml.toString())));
		FieldType body = schema.getFieldType("body");
		assertEquals("y_textik_i", SolrSchemaBuilder.buildDynamicFieldName(body, schema.getField("body")));
		List<String> words = TokenizerFactoriesTest.terms(body.getIndexAnalyzer(), "北京天安门广场");
		// containsAll rather than equality, because the index analyzer may emit further tokens
		// besides these three words.
		assertTrue(String.valueOf(words), words.containsAll(Arrays.asList("北京", "天安门", "广场")));
		assertEquals(Arrays.asList("北京天安门广场"), TokenizerFactoriesTest.terms(body.getQueryAnalyzer(), "北京天安门广场"));
	}

	@Test
	public void badColumnTypeRefused() {
		StringBuffer msg = new StringBuffer();
		// An unknown column type makes the whole statement invalid, and the message must name that
		// type.
		assertFalse(CreateSqlValidator.validate("create table t1(a string, b nosuchtype)", msg, false));
		assertTrue(msg.toString(), msg.toString().contains("nosuchtype"));
	}

	@Test
	public void loadTableSchemaFromFile() throws Exception {
		StringBuffer xml = new StringBuffer();
		CreateSqlValidator.validate("create table loaded_t1(id string, amount long, note simpletext)", xml);
		File f = new File(CachePathResolver.schemaPath("loaded_t1"));
		// The parent folders are created first, because Files.write does not create them.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));

		// The file written above is what INSTANCE resolves through CachePathResolver for this
		// table.
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.resolve("loaded_t1"));
		assertEquals("loaded_t1", schema.getTableName());
		assertEquals(Arrays.asList("id", "amount", "note"), schema.getFieldNamelist());
		assertTrue(schema.getFieldType("amount") instanceof TrieLongField);
		// After the load, existsCache reports the table.
		assertTrue(IndexSchema.existsCache(CachePathResolver.resolve("loaded_t1")));
	}

	@Test
	public void tableWithoutSchemaFile() {
		try {
			IndexSchema.INSTANCE(CachePathResolver.resolve("nosuchtable")).getFieldNamelist();
			// fail() throws AssertionError, which is not an Exception, so it escapes the catch and
			// a missing error fails the test.
			fail();
		} catch (Exception e) {
			// Any other exception type is reported through its text.
			assertTrue(String.valueOf(e), e instanceof IOException);
		}
	}

	@Test
	public void systemTableUsesSystemSchema() {
		// The table is created with no columns, yet it still has fields, which are the system
		// schema's fields.
		IndexSchema schema = IndexSchema.INSTANCE(CachePathResolver.createTableInfo("y_system_log", new String[0]));
		assertNotNull(schema.getFieldOrNull("reqid_syn"));
		assertTrue(SolrSchemaBuilder.YdbmultiValued(schema.getField("log_all")));
		// The fallback marker field must not be part of the system schema.
		assertEquals(null, schema.getFieldOrNull(SqlStatLogger.FALLBACK_MARKER_FIELD));
	}
}
