/*
 * Lazily builds the real schema on its first method call and forwards each overridden method to
 * it.
 */
package org.apache.solr.schema;

import java.util.ArrayList;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.util.Version;
import org.apache.solr.core.SolrResourceLoader;

/**
 * Builds its schema through createImpl on first use and forwards every call to it. Whatever
 * create() throws reaches the caller of that first use (and of every later one, since nothing is
 * kept after a failure).
 */
public class IndexSchemaDeligate extends IndexSchema {

	public interface createImpl {
		IndexSchema create();
	}

	private final createImpl factory;
	/**
	 * Volatile so that a thread seeing a non-null value also sees the fully built schema.
	 */
	private volatile IndexSchema impl = null;

	public IndexSchemaDeligate(createImpl factory) {
		this.factory = factory;
	}

	/**
	 * Double-checked: the unlocked read serves every call after the first, and the lock only
	 * guards the single create() call, so two threads racing on the first use build the schema
	 * once.
	 */
	private IndexSchema impl() {
		// Read into a local so the volatile field is read once on the fast path.
		IndexSchema rtn = impl;
		if (rtn == null) {
			synchronized (this) {
				if (impl == null) {
					impl = factory.create();
				}
				rtn = impl;
			}
		}
		return rtn;
	}

	/**
	 * Returns the built schema's raw schema, which for an IndexSchemaImpl is that object itself,
	 * not this wrapper.
	 */
	@Override
	public IndexSchema getRawIndexSchema() {
		return impl().getRawIndexSchema();
	}

	@Override
	public String getTableName() {
		return impl().getTableName();
	}

	@Override
	public ArrayList<String> getFieldNamelist() {
		return impl().getFieldNamelist();
	}

	@Override
	public float getVersion() {
		return impl().getVersion();
	}

	/**
	 * The analyzers come from the built schema, so asking for one also triggers the build.
	 */
	@Override
	public Analyzer getIndexAnalyzer() {
		return impl().getIndexAnalyzer();
	}

	@Override
	public Analyzer getQueryAnalyzer() {
		return impl().getQueryAnalyzer();
	}

	@Override
	public String getDefaultSearchFieldName() {
		return impl().getDefaultSearchFieldName();
	}

	@Override
	public String getQueryParserDefaultOperator() {
		return impl().getQueryParserDefaultOperator();
	}

	@Override
	public SchemaField getField(String fieldName) {
		return impl().getField(fieldName);
	}

	@Override
	public SchemaField getFieldOrNull(String fieldName) {
		return impl().getFieldOrNull(fieldName);
	}

	@Override
	public FieldType getFieldType(String fieldName) {
		return impl().getFieldType(fieldName);
	}

	@Override
	public FieldType getFieldTypeNoEx(String fieldName) {
		return impl().getFieldTypeNoEx(fieldName);
	}

	@Override
	public Version getDefaultLuceneMatchVersion() {
		return impl().getDefaultLuceneMatchVersion();
	}

	@Override
	public SolrResourceLoader getResourceLoader() {
		return impl().getResourceLoader();
	}
}
