/*
 * Parses a schema document into field types, explicit fields and dynamic-field patterns, then
 * answers field lookups and supplies per-field analyzers from them. Types must be loaded before
 * fields, because each field resolves its type by name in fieldTypes. Explicit names are looked up
 * first; other names are matched against the dynamic patterns and the resulting fields cached.
 */
package org.apache.solr.schema;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.util.Version;
import org.apache.solr.common.SolrException;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.util.DOMUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A table schema read from its schema XML (see CreateSqlValidator): the fieldTypes are built by
 * Solr's own FieldTypePluginLoader (real Solr field types, the project's tokenizer factories),
 * then the field and dynamicField elements. A fieldType whose classes cannot be loaded and a
 * dynamicField Solr refuses are left out with a log line; a field
 * on such a type, or one Solr refuses (a TextField with docValues), fails the schema. The YMultiValued attribute, which
 * Solr's SchemaField does not know, is kept in the field's args (SolrSchemaBuilder.YdbmultiValued).
 */
public class IndexSchemaImpl extends IndexSchema {
	/**
	 * Taken out of a field's attributes before SchemaField.create sees them, and put back into its
	 * args afterwards.
	 */
	static final String YMULTIVALUED = "YMultiValued";
	/**
	 * One loader for every instance: it loads the fieldType classes and is what getResourceLoader
	 * returns.
	 */
	private static final SolrResourceLoader LOADER = new SolrResourceLoader(
			Paths.get(System.getProperty("java.io.tmpdir")), IndexSchemaImpl.class.getClassLoader());
	private static final Analyzer KEYWORD = new KeywordAnalyzer();

	private final String tableName;
	private final String schemaVersion;
	/**
	 * Defaults when the document lacks them: version 1.0, operator "OR", no default search field.
	 */
	private float version = 1.0f;
	private String defaultSearchFieldName = null;
	private String queryParserDefaultOperator = "OR";
	private final Map<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
	private final LinkedHashMap<String, SchemaField> fields = new LinkedHashMap<String, SchemaField>();
	private final List<SchemaField> dynamicFields = new ArrayList<SchemaField>();
	/**
	 * A ConcurrentHashMap because lookups add entries after construction; fields and dynamicFields
	 * are written only while the constructor runs.
	 */
	private final Map<String, SchemaField> dynamicCache = new ConcurrentHashMap<String, SchemaField>();
	/**
	 * Built before the constructor body, which works because they look up types per field name at
	 * analysis time.
	 */
	private final Analyzer indexAnalyzer = new FieldAnalyzer(true);
	private final Analyzer queryAnalyzer = new FieldAnalyzer(false);

	public IndexSchemaImpl(String tableName, String schemaVersion, InputSource xml) throws Exception {
		this.tableName = tableName;
		this.schemaVersion = schemaVersion;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc = dbf.newDocumentBuilder().parse(xml);
		Element root = doc.getDocumentElement();
		if (root.hasAttribute("version")) {
			// A version that is not a number makes the constructor throw NumberFormatException.
			this.version = Float.parseFloat(root.getAttribute("version"));
		}
		// getElementsByTagName searches the whole document in order; only the first match is used.
		NodeList dsf = doc.getElementsByTagName("defaultSearchField");
		if (dsf.getLength() > 0) {
			this.defaultSearchFieldName = DOMUtil.getText(dsf.item(0)).trim();
		}
		NodeList qp = doc.getElementsByTagName("solrQueryParser");
		if (qp.getLength() > 0 && ((Element) qp.item(0)).hasAttribute("defaultOperator")) {
			this.queryParserDefaultOperator = ((Element) qp.item(0)).getAttribute("defaultOperator");
		}

		List<SchemaAware> schemaAware = new ArrayList<SchemaAware>();
		// Fills fieldTypes by name and collects the types that want the finished schema.
		FieldTypePluginLoader typeLoader = new FieldTypePluginLoader(this, fieldTypes, schemaAware);
		NodeList types = doc.getElementsByTagName("fieldType");
		for (int i = 0; i < types.getLength(); i++) {
			try {
				typeLoader.loadSingle(LOADER, types.item(i));
			} catch (Throwable e) {
				LOG.warn("fieldType " + DOMUtil.getAttr(types.item(i), "name") + " of " + tableName + " not loaded: " + e);
			}
		}
		// Runs after every type has been tried, so each aware type sees all loaded types.
		for (SchemaAware aware : schemaAware) {
			aware.inform(this);
		}
		readFields(doc.getElementsByTagName("field"), false);
		readFields(doc.getElementsByTagName("dynamicField"), true);
	}

	@SuppressWarnings("unchecked")
	private void readFields(NodeList nodes, boolean dynamic) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Outside the try: a field or dynamicField without a name fails the whole schema.
			String name = DOMUtil.getAttr(node, "name", "field definition");
			try {
				String typeName = DOMUtil.getAttr(node, "type", "field " + name);
				FieldType ft = fieldTypes.get(typeName);
				if (ft == null) {
					throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Unknown fieldType '" + typeName + "' of field '" + name + "' in " + tableName);
				}
				// Every other attribute, such as indexed or docValues, goes to SchemaField.create
				// as its args.
				Map<String, String> args = DOMUtil.toMapExcept(node.getAttributes(), "name", "type");
				String ymulti = args.remove(YMULTIVALUED);
				SchemaField f = SchemaField.create(name, ft, args);
				if (ymulti != null) {
					((Map<String, Object>) f.args).put(YMULTIVALUED, ymulti);
				}
				if (dynamic) {
					dynamicFields.add(f);
				} else {
					// A repeated name replaces the earlier field but keeps the earlier position in
					// the name list.
					fields.put(name, f);
				}
			} catch (RuntimeException e) {
				// Only RuntimeExceptions are caught, and only dynamic fields survive them.
				if (!dynamic) {
					throw e;
				}
				LOG.warn("dynamicField " + name + " of " + tableName + " not loaded: " + e);
			}
		}
	}

	/**
	 * Only a leading or a trailing '*' is understood: "*_s" matches "price_s", "attr_*" matches
	 * "attr_x", a lone "*" matches every name, and a pattern without '*' never matches.
	 */
	private static boolean matches(String pattern, String name) {
		if (pattern.startsWith("*")) {
			return name.endsWith(pattern.substring(1));
		}
		if (pattern.endsWith("*")) {
			return name.startsWith(pattern.substring(0, pattern.length() - 1));
		}
		return false;
	}

	@Override
	public SchemaField getFieldOrNull(String fieldName) {
		// Explicit fields win over patterns; among patterns the first in document order wins.
		SchemaField f = fields.get(fieldName);
		if (f != null) {
			return f;
		}
		f = dynamicCache.get(fieldName);
		if (f != null) {
			return f;
		}
		for (SchemaField proto : dynamicFields) {
			if (matches(proto.getName(), fieldName)) {
				// A copy of the pattern's field under the requested name, cached so later lookups
				// skip the pattern scan.
				f = new SchemaField(proto, fieldName);
				dynamicCache.put(fieldName, f);
				return f;
			}
		}
		return null;
	}

	@Override
	public SchemaField getField(String fieldName) {
		SchemaField f = getFieldOrNull(fieldName);
		// Undefined names are reported as BAD_REQUEST, pointing at the request rather than the
		// schema.
		if (f == null) {
			throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "undefined field: \"" + fieldName + "\" in " + tableName);
		}
		return f;
	}

	@Override
	public FieldType getFieldType(String fieldName) {
		return getField(fieldName).getType();
	}

	@Override
	public FieldType getFieldTypeNoEx(String fieldName) {
		SchemaField f = getFieldOrNull(fieldName);
		return f == null ? null : f.getType();
	}

	@Override
	public IndexSchema getRawIndexSchema() {
		return this;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public ArrayList<String> getFieldNamelist() {
		// A new list of explicit names in document order; dynamic names are not included.
		return new ArrayList<String>(fields.keySet());
	}

	@Override
	public float getVersion() {
		return version;
	}

	@Override
	public Analyzer getIndexAnalyzer() {
		return indexAnalyzer;
	}

	@Override
	public Analyzer getQueryAnalyzer() {
		return queryAnalyzer;
	}

	@Override
	public String getDefaultSearchFieldName() {
		return defaultSearchFieldName;
	}

	@Override
	public String getQueryParserDefaultOperator() {
		return queryParserDefaultOperator;
	}

	@Override
	public Version getDefaultLuceneMatchVersion() {
		// Whatever Lucene is on the classpath reports as its latest version.
		return Version.LATEST;
	}

	@Override
	public SolrResourceLoader getResourceLoader() {
		return LOADER;
	}

	@Override
	public String toString() {
		// Shows the schema version string passed in, which is separate from the numeric version
		// attribute.
		return "IndexSchemaImpl[" + tableName + "," + schemaVersion + "]";
	}

	/** Each field analyzed by its type's analyzer; unknown fields as one keyword. */
	private class FieldAnalyzer extends DelegatingAnalyzerWrapper {
		private final boolean forIndex;

		FieldAnalyzer(boolean forIndex) {
			// The per-field strategy keeps reused token stream components apart for each field
			// name.
			super(PER_FIELD_REUSE_STRATEGY);
			this.forIndex = forIndex;
		}

		@Override
		protected Analyzer getWrappedAnalyzer(String fieldName) {
			// A name with no explicit or dynamic match gets KEYWORD, so its whole value becomes
			// one token.
			FieldType ft = getFieldTypeNoEx(fieldName);
			if (ft == null) {
				return KEYWORD;
			}
			return forIndex ? ft.getIndexAnalyzer() : ft.getQueryAnalyzer();
		}
	}
}
