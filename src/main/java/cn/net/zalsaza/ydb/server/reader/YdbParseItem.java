package cn.net.zalsaza.ydb.server.reader;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;

import java.util.Map;

/**
 * One row to import: its table, partition, fields (name -> value, names may carry the @date,
 * @base64, @combine, @jcombine suffixes YdbImport reads) and the size of its source text. doclog
 * is the document YdbImport wrote ahead for it, committed later by processItemAheadfinish.
 */
public class YdbParseItem {
	private final String tableName;
	private final String partion;
	private final Map<String, String> doc;
	private final long datasize;
	private YdbInputDocument doclog = null;

	public YdbParseItem(String tableName, String partion, Map<String, String> doc, long datasize) {
		this.tableName = tableName;
		this.partion = partion;
		this.doc = doc;
		this.datasize = datasize;
	}

	public String getTableName() {
		return tableName;
	}

	public String getPartion() {
		return partion;
	}

	public Map<String, String> getDoc() {
		return doc;
	}

	public long getDatasize() {
		return datasize;
	}

	public YdbInputDocument getDoclog() {
		return doclog;
	}

	public void setDoclog(YdbInputDocument doclog) {
		this.doclog = doclog;
	}

	@Override
	public String toString() {
		return tableName + "/" + partion + ":" + doc;
	}
}
