/*
 * Turns one SQL SELECT into a list of Solr-style parameter arrays, sends them to the backend and
 * reshapes the reply into rows keyed by the select-list aliases. parseSql drives the flow. It
 * parses the text with JSQLParser, and each helper then appends [name, value...] arrays to the
 * shared params field, covering select columns, table, paging, sort, facet fields and filter
 * queries. WHERE clauses become a JSON group tree through buildFilterTree and
 * buildFilterCondition, and buildSolrQueries flattens that tree into fq strings, while predicates
 * on ydbpartion narrow or fix the partition list instead. execute is meant to follow parseSql: it
 * forwards params to YdbApi.query and maps result keys back through colsNames and colsAliasNames.
 * Parse failures throw, while unknown fields or tables only set errorCode and errorMsg, which
 * execute reports.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.QueryCustomParser;
import cn.net.zalsaza.ydb.core.util.QueryOp;
import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.jdbc.ObjectExpression;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONException;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.EditLogTransId;

import com.alipay.bluewhale.core.cluster.YdbTaskInfo.ShardStat;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import net.sf.jsqlparser_javacc.expression.BinaryExpression;
import net.sf.jsqlparser_javacc.expression.Expression;
import net.sf.jsqlparser_javacc.expression.Function;
import net.sf.jsqlparser_javacc.expression.LongValue;
import net.sf.jsqlparser_javacc.expression.Parenthesis;
import net.sf.jsqlparser_javacc.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser_javacc.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser_javacc.parser.CCJSqlParserManager;
import net.sf.jsqlparser_javacc.schema.Column;
import net.sf.jsqlparser_javacc.schema.Table;
import net.sf.jsqlparser_javacc.statement.select.AllColumns;
import net.sf.jsqlparser_javacc.statement.select.Limit;
import net.sf.jsqlparser_javacc.statement.select.OrderByElement;
import net.sf.jsqlparser_javacc.statement.select.PlainSelect;
import net.sf.jsqlparser_javacc.statement.select.Select;
import net.sf.jsqlparser_javacc.statement.select.SelectExpressionItem;

import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;

public class SqlParser {
	private static Logger logger = Logger.getLogger("zalsaza.SqlParser");
	/**
	 * Captured when the parser is built; execute logs the time elapsed since then next to its own
	 * duration.
	 */
	long startTime = System.currentTimeMillis();
	/**
	 * Parses a sample count query with a partition predicate and an OR/IN filter, without loading
	 * a schema, and prints the resulting parameters.
	 */
	public static void main(String[] args) {
		SqlParser ins = new SqlParser(true);
		String sql = "select count(*) as count1__all__2 from ydb_example_shu   where  ydbpartion='200w' and  ( (  ydb_province = '上海') OR (  ydb_blood IN ( 'A', 'B')))     limit 1";
		ins.parseSql(sql, 0);
		ModifiableSolrParams p = ins.toSolrParams();
		System.out.println(p);
	}
  
	
	/**
	 * Each inner array is [name, v1, v2, ...]: element 0 is the parameter name and the rest become
	 * its values via String.valueOf. add appends rather than replaces, so repeated names such as
	 * several "fq" arrays accumulate; for example ["fq","a:1","b:2"] yields fq=a:1 and fq=b:2.
	 */
	public static ModifiableSolrParams toSolrParams(JSONArray jsa){
		ModifiableSolrParams msp = new ModifiableSolrParams();
		for(int i =0;i< jsa.length();i++){
			JSONArray item = jsa.getJSONArray(i);
			String[] values = new String[item.length()-1];
			for(int j = 1;j < item.length(); j++){
				values[j-1] = String.valueOf(item.get(j));
			}
			msp.add(item.getString(0), values);
		}
		return msp;
	}
	/**
	 * Reflects whatever parseSql has appended so far; on a fresh instance params is empty.
	 */
	public ModifiableSolrParams toSolrParams(){
		return toSolrParams(params);
	}
	public JSONObject execute(boolean countall,boolean debug){
		return execute(countall,debug,false);
	}
	
	public JSONObject execute(boolean countall,boolean debug,boolean parallel){
		return execute(countall, debug, parallel,new AtomicBoolean(false),false);
	}
	
	
	
	/**
	 * Has three outcomes: an empty reply when ResponseChecker.shouldSkip says so, a backend query
	 * when no error was recorded, or an error reply. longlength holds the entry time for the final
	 * log line.
	 */
	public JSONObject execute(boolean countall,boolean debug,boolean parallel,AtomicBoolean terminated,boolean option){
		AtomicLong longlength = new AtomicLong(System.currentTimeMillis());
		JSONObject result = new JSONObject();
		// getRequestId returns the id set by parseSql, or a freshly generated one if parseSql has
		// not set a positive id.
		result.put("requestid", this.getRequestId());
		result.put("msg", "");
		if (ResponseChecker.shouldSkip(result)) {
			if(countall){
				result.put("totalRecords", 0);
			}
			result.put("count", 0);
			result.put("doccount", 0);
			result.put("timetaken", 0);
			result.put("list", new ArrayList()); 
		} else if (errorCode == 0 && result.getInt("ydbau") == 1) {
			// terminated and option are forwarded unchanged; the request is exactly the params
			// list built by parseSql.
			JSONObject json = YdbApi.query(params,terminated,option);
			// Shadows the field of the same name and measures only the reshaping step logged
			// below.
			long startTime = System.currentTimeMillis();
			
			// Only keys present in the backend reply are copied, so absent ones keep the defaults
			// set above, such as the empty msg.
			if(json.has("code")){
				result.put("code", json.get("code"));
			} 
			
			if(json.has("networkcode")){
				result.put("networkcode", json.get("networkcode"));
			}
			// With countall the same count is also exposed as totalRecords.
			if(json.has("count")){
				result.put("count", json.get("count"));
				if(countall){
					result.put("totalRecords", json.get("count"));
				}
			}  
			if(json.has("doccount")){
				result.put("doccount", json.get("doccount"));
			}
			
			if(json.has("isfinish")){
				result.put("isfinish", json.get("isfinish"));
			}
			
			if(json.has("isError")){
				result.put("isError", json.get("isError"));
			}
			
			if(json.has("doccount")){
				result.put("doccount", json.get("doccount"));
			}
			
			if(json.has("timetaken")){
				result.put("timetaken", json.get("timetaken"));
			}
			
			if(json.has("msg")){
				result.put("msg", json.get("msg"));
			}
			
			if(json.has("list")){
				JSONArray uplist = new JSONArray();
				 
				// Maps each raw column expression to its alias, so keys in the reply can be
				// renamed to what the SQL selected.
				HashMap<String, String> alias2colMap = buildColumnAliasMap();
				JSONArray list = json.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject itemJson = list.getJSONObject(i);
					JSONObject rowJson = new JSONObject();
					// Items carrying groupby or stat are aggregation buckets; any other item is a
					// plain document remapped wholesale below.
					if (itemJson.has("groupby") || itemJson.has("stat")) {
						// Used as the value of count(*) by buildStatResult; stays "0" when the
						// bucket has no ydballcount.
						String ydballcount = "0";
						if(itemJson.has("ydballcount")){
							ydballcount = String.valueOf(itemJson.get("ydballcount"));
						} 
						// With countall the group values and statistics are merged into one flat
						// row; otherwise they are nested under "groupby" and "stat". For "select
						// a, sum(x) as s ... group by a" a flat row looks like {"a":..., "s":...}.
						if(countall){
							if(itemJson.has("groupby")){
								JSONObject oo = remapJson(itemJson.getJSONObject("groupby") , alias2colMap);
								// A group object left empty, as when its only key was the
								// placeholder that remapJson drops, is not copied.
								if(oo.length()>0){
									this.copyMappedFields(rowJson, oo, alias2colMap);
								}
							}
							if(itemJson.has("stat")){
								// Statistics are copied after the group fields, so a stat key
								// equal to a group key overwrites it in the flat row.
								copyMappedFields(rowJson,this.remapJson(buildStatResult(itemJson.getJSONObject("stat"),ydballcount),alias2colMap) , alias2colMap);
							}
						}else{  
							if(itemJson.has("groupby")){
								JSONObject oo = remapJson(itemJson.getJSONObject("groupby") , alias2colMap);
								if(oo.length()>0){
									rowJson.put("groupby", oo);
								}
							}
							if(itemJson.has("stat")){
								rowJson.put("stat", this.remapJson(buildStatResult(itemJson.getJSONObject("stat"),ydballcount),alias2colMap));
							}
						}
					} else {

						rowJson = remapJson(itemJson , alias2colMap);
					}
					uplist.put(rowJson);
				}
				result.put("list", uplist);

				// Debug mode adds the raw backend JSON and the parser's HTML-formatted toString.
				if (debug) {
					result.put("testsplit", "<br><br><br><br><hr>####################################################################<hr><hr><hr><br><br>\r\n");
					result.put("rawjson_fordebug", json.toString());
					result.put("debugmsg", this.toString());
				}

				logger.info("execute json:"
						+ (System.currentTimeMillis() - startTime) + "\t"
						+ StringUtils.cutForLog1024(sql));
			}
			
			
		} else { 
			// Codes set elsewhere in this class are 404 for an unknown field, 405 when the table
			// schema cannot be resolved and 406 for a parse failure.
			if(result.getInt("ydbau") != 1){
				result.put("code", 335);
				result.put("msg", "ydb_335错误");
			}else{
				result.put("code", errorCode);
				result.put("msg", errorMsg);
			}
			result.put("count", 0);
			result.put("doccount", 0);
			if(countall){
				result.put("totalRecords", 0);
			}
			result.put("timetaken", 0);
			// The error reply also carries the debug message unconditionally.
			result.put("list", new ArrayList());
			result.put("testsplit", "<br><br><br><br><hr>####################################################################<hr><hr><hr><br><br>\r\n");
			result.put("debugmsg", this.toString());
		}
		
		long startTime = System.currentTimeMillis();

		// Logs two durations: since this parser was constructed, and since execute was entered.
		this.logger.info("execute:"+ (startTime - this.startTime)+"@"+(startTime-longlength.get())+"\t" + StringUtils.cutForLog1024(this.sql));
 
		return result;
	}
	/**
	 * Keeps only aggregate columns of the form fn(field); the field is the text between the fixed
	 * prefix and the last character. Example: colsNames ["a","sum(x)","count(*)"], stat
	 * {"x":{"sum":10}} and ydballcount "7" give {"sum(x)":10,"count(*)":"7"}, with "a" ignored.
	 * count(*) takes the bucket total instead of a stat entry.
	 */
	public JSONObject buildStatResult(JSONObject json ,String ydballcount ){
		JSONObject item = new JSONObject();
		for (String c : this.colsNames) {
			if(c.startsWith("count(")){
				String field = c.substring(6, c.length()-1);
				if(field.equals("*")){
					item.put(c,ydballcount);
				}else{
					item.put(c, json.getJSONObject(field).get("count"));
				}
			}
			if(c.startsWith("sum(")){
				item.put(c, json.getJSONObject(c.substring(4, c.length()-1)).get("sum"));
			}
			if(c.startsWith("max(")){
				item.put(c, json.getJSONObject(c.substring(4, c.length()-1)).get("max"));
			}
			if(c.startsWith("min(")){
				item.put(c, json.getJSONObject(c.substring(4, c.length()-1)).get("min"));
			}
			if(c.startsWith("avg(")){
				item.put(c, json.getJSONObject(c.substring(4, c.length()-1)).get("avg"));
			}
		}
		
		return item;
	}
	
	/**
	 * Substituted for values that DocValues2.isNullOrMissing rejects in output rows; starts as the
	 * text "null".
	 */
	public String defaultValue = "null";
	public String getDefaultValue(){
		return defaultValue;
	}
	public void setDefaultValue(String d){
		defaultValue = d;
	}
	public String replaceEmpty(String in ){
		if(DocValues2.isNullOrMissing(in)){
			return this.getDefaultValue();
		}else{
			return in;
		}
		
	}
	/**
	 * Builds a copy whose keys are unmapped back to aliases and whose values are strings. Values
	 * pass through String.valueOf before the emptiness check, so numbers come back as text. The
	 * onlyStatField placeholder key is dropped.
	 */
	public JSONObject remapJson(JSONObject json , HashMap<String, String> alias2colMap){
		JSONObject remapJson = new JSONObject();
		Iterator iterator = json.keys();
		while(iterator.hasNext()){
			String key = String.valueOf(iterator.next());
			if(SqlParser.onlyStatField.equals(key)){
				continue;
			}
			remapJson.put(unmapName(key, alias2colMap), replaceEmpty(String.valueOf(json.get(key))));
		}
		return remapJson;
	}
	
	/**
	 * Pairs colsNames[i] with colsAliasNames[i]; taking the shorter length guards arrays of
	 * unequal size. For "select sum(x) as s, a" the map is {"sum(x)":"s","a":"a"}. If two select
	 * items share a raw name, the later alias wins.
	 */
	public HashMap<String, String> buildColumnAliasMap() {
		HashMap<String, String> alias2colMap = new HashMap<String, String>();
		int len = Math.min(colsNames.length,colsAliasNames.length);
		for (int i = 0; i < len; i++) {
			alias2colMap.put(colsNames[i], colsAliasNames[i]);
		}
		return alias2colMap;
	}

	/**
	 * Created lazily on first use under the shared lock, which both id generators use.
	 */
	static EditLogTransId requestIdGenerator = null;
	static Object lock = new Object();

	private static long generateRequestId() {
		synchronized (lock) {
			if (requestIdGenerator == null) {
				requestIdGenerator = new EditLogTransId();
			}
		}
		return requestIdGenerator.incrementAndGet();
	}
	
	/**
	 * requestId stays -1 until parseSql runs, so before that each call yields a new id.
	 */
	public long getRequestId(){
		if(requestId > 0){
			return requestId;
		}else{
			return generateRequestId();
		}
	}

	/**
	 * A separate counter from the request ids, used for parse ids and for the global id stored in
	 * a job configuration.
	 */
	static EditLogTransId parseIdGenerator = null;

	@Override
	public String toString() {
		// Uses HTML line breaks because execute embeds this text in the debugmsg field.
		String string = "<br>\r\n sql=" + sql + ",<br>\r\n tablename="
				+ tableName + ",<br>\r\n colsAliasNames="
				+ Arrays.toString(colsAliasNames) + ",<br>\r\n colsNames="
				+ Arrays.toString(colsNames) + ",<br>\r\n params=" + params
				+ "<br>\r\n";
		return string;
	}

	private static long generateParseId() {
		synchronized (lock) {
			if (parseIdGenerator == null) {
				parseIdGenerator = new EditLogTransId();
			}
		}
		return parseIdGenerator.incrementAndGet();
	}

	private String sql;
	public String tableName;
	/**
	 * colsAliasNames and colsNames are parallel arrays in select-list order, filled by
	 * extractSelectColumns; a select item without an alias repeats its raw name.
	 */
	public String[] colsAliasNames;
	public String[] colsNames;

	/**
	 * Writes each source entry into target under its unmapped key, overwriting any value already
	 * stored there, with empty values replaced by the default.
	 */
	public void copyMappedFields(JSONObject target, JSONObject source,
			HashMap<String, String> colsAlias) {
		Iterator iterator = source.keys();		 
		while(iterator.hasNext()){
			String key = String.valueOf(iterator.next());
			target.put(unmapName(key, colsAlias),replaceEmpty(String.valueOf(source.get(key))));
		}
		 
	}

	/**
	 * When true, addFilterQuery does not load an IndexSchema, so checkField returns at once and
	 * buildQueryClause treats every field as text.
	 */
	public boolean skipSchema = false;
	
	public SqlParser(boolean skipSchema) {
		this.skipSchema = skipSchema;
	}
	
	/**
	 * Ordered list of [name, values...] arrays. Steps of parseSql only append to it, and the same
	 * name may occur several times.
	 */
	JSONArray params = new JSONArray();
	

	
	/**
	 * Runs a full parse with schema loading and a fixed positive request id, so no parse id is
	 * generated and nothing is sent to SqlStatLogger. Only thrown failures are rethrown; unknown
	 * fields or tables only set errorCode and pass.
	 */
	public static void validateSql(String sql) {
		logger.info("validateSql:"+StringUtils.cutForLog1024(sql));
		try{
			SqlParser ins = new SqlParser(false);
			ins.parseSql(sql,9999999L);
			ins.toSolrParams();
		}catch(Throwable e){
			logger.info("validateSql:"+StringUtils.cutForLog1024(sql),e);
			throw e;
		}
			 
	}
 
	/**
	 * Also the name of the first array parseSql puts into params.
	 */
	public static String globalIdConfKey = "ydb.sql.global.id";
	/**
	 * Stores a fresh parse id in the job configuration and returns it.
	 */
	public static long assignGlobalId(JobConf job){
		long id = generateParseId();
		job.setLong(globalIdConfKey, id);
		return id;
	}
	/**
	 * Falls back to a fresh parse id when there is no job or the stored id is missing or not
	 * positive.
	 */
	public static long loadGlobalId(JobConf job ){
		if(job == null){
			return generateParseId();
		}
		long id =job.getLong(globalIdConfKey, 0);
		if(id <= 0){
			return generateParseId();
		}else{
			return id;
		}
	}
	
	long requestId = -1;
	
	/**
	 * Step order matters. extractSelectColumns must come first because paging, sort and facet
	 * steps resolve aliases through colsNames, and extractTableName must precede addFilterQuery,
	 * which loads partitions and the schema by table name. With requestid <= 0 an id is generated,
	 * and the finally block logs the statement even when parsing fails.
	 */
	@SneakyThrows
	public void parseSql(String sql,long requestid) {
		long id = requestid;
		try{
			if(requestid<=0){
				id = generateParseId();
			}
			
			if (!this.skipSchema) {
			}

			logger.info("parse sql:" + StringUtils.cutForLog1024(sql));
			Throwable error = null;
			try {
				this.requestId = id;
				params.put(Arrays.asList(globalIdConfKey,id));
				this.sql = sql;
				PlainSelect select = parseSelect(String.valueOf(sql));
				extractSelectColumns(select);
				extractTableName(select);
				addFacetPaging(select);
				addSortFields(select);
				addFacetFields(select);
				addFilterQuery(select);
				// addFacetFields runs before addFilterQuery loads the schema, so its own
				// checkField calls return early; these later calls are the ones that can record a
				// 404.
				for(String f:colsNames){
					checkField(f); 
				}
				List<Expression> groupLst = select.getGroupByColumnReferences();
				if (groupLst != null) {
					for (Expression v : groupLst) {
						checkField(mapColumnName(getExpressionName(v)));
					}
				}
				 
			} catch (Throwable e) {
				// Any failure, including a ClassCastException from an unsupported statement or
				// expression, is recorded as 406 and rethrown wrapped in IOException;
				// @SneakyThrows lets the checked exception escape without a throws clause.
				error = e;
			} finally {
				if (error != null) { 
					errorCode = 406;
					errorMsg = "parse sql error:" + error.toString();
					logger.error("parse sql:" + sql, error);
					throw new IOException(error);
				}
			}
 
			// Added on every successful parse, after the fq built from the WHERE clause.
			params.put(Arrays.asList("fq", "-higoempty_emptydoc_s:1"));

			// Sends the select list both as raw expressions and as aliases, in the same order.
			List<String> colRawLst = new ArrayList<String>();
			colRawLst.add("ydb.parser.colsrawnames");
			for (String col : colsNames) {
				colRawLst.add(col);
			}
			params.put(colRawLst);

			List colsAliasLst = new ArrayList();
			colsAliasLst.add("ydb.parser.colsaliasnames");
			for (String col : colsAliasNames) {
				colsAliasLst.add(col);
			}
			params.put(colsAliasLst); 
			
			// Skipped when an explicit partition list was already added by an equality or IN
			// predicate on ydbpartion. Otherwise surviving names from range or like filters are
			// sent, a fixed sentinel if none survived, or the default sentinel when no partition
			// predicate appeared.
			if(!this.partitionFiltered){ 
					List<String> tabpart = new ArrayList<String>();
					tabpart.add("ydb.partions");
					if(partitionsLimited){
						if(partitionStats.size()<=0){
							tabpart.add("ydb_default_hit_nothing");
						}else{
							for(java.util.Map.Entry<String, ShardStat> ss : partitionStats.entrySet()){
								tabpart.add(ss.getKey());
							}
						}
						
					}else{
						tabpart.add("ydb_default_partion");
					}
					params.put(tabpart);
			}
		

		} finally {
			if(requestid<=0){
				LinkedHashMap<String, String> extParam = new LinkedHashMap<String, String>();
				extParam.put("reqid_syn", String.valueOf(id));
				extParam.put("timelen_lyn", String.valueOf(0));
				SqlStatLogger.log("SQL", "SqlParser",
						"parser", String.valueOf(sql), extParam);
			}
		}

	}

	int errorCode = 0;
	String errorMsg = "";
	/**
	 * Records only the most recent unknown field and never throws. Names containing "higoempty" or
	 * "*" are skipped. For aggregates the checked field is the text between the first "(" and the
	 * first ")", so "sum( x )" checks "x".
	 */
	public void checkField(String f) {
		if(schema == null || f.indexOf("higoempty")>=0 ||f.indexOf("*")>=0 ){
			return;
		}
		String field = f;
		if(field.indexOf("(") >= 0 ||field.indexOf(")") >=0){
			field = field.substring(field.indexOf("(")+1, field.indexOf(")")).trim();
		} 
		if(schema.getFieldOrNull(field) == null){
			errorCode = 404;
			errorMsg = "can not found field " + f+"@"+field;
		} 
	}

	/**
	 * Functions keep their full text, such as "sum(x)"; any other expression is cast to Column,
	 * and a different type fails that cast, which parseSql turns into error 406.
	 */
	public String getExpressionName(Expression v) {
		String strValue = null;
		if (v instanceof Function) {
			strValue = ((Function) v).toString();
		} else {
			strValue = ((net.sf.jsqlparser_javacc.schema.Column) v)
					.getColumnName();
		}
		return strValue;
	}

	/**
	 * "select *" records the allColumnField placeholder as the name; a missing or empty alias
	 * falls back to the name.
	 */
	private void extractSelectColumns(PlainSelect select) {
		if (select == null) {
			return;
		}
		ArrayList colsAliasNamesLst = new ArrayList();
		ArrayList colsNamesLst = new ArrayList();

		List selectItemLst = select.getSelectItems();
		for (int i = 0; i < selectItemLst.size(); i++) {
			Object selectItem = selectItemLst.get(i);

			String fieldName = allColumnField;
			String fieldAlias = null;

			if (selectItem instanceof AllColumns) {
				fieldName = allColumnField;
			}

			if (selectItem instanceof SelectExpressionItem) {
				SelectExpressionItem selectExpressionItem = (SelectExpressionItem) selectItemLst
						.get(i);
				Expression v = selectExpressionItem.getExpression();
				fieldName = getExpressionName(v);
				fieldAlias = selectExpressionItem.getAlias();

			}
			if (fieldAlias == null || fieldAlias.isEmpty()) {
				colsAliasNamesLst.add(fieldName);
			} else {
				colsAliasNamesLst.add(fieldAlias);

			}
			colsNamesLst.add(fieldName);

		}
		this.colsAliasNames = (String[]) colsAliasNamesLst
				.toArray(new String[colsAliasNamesLst.size()]);
		this.colsNames = (String[]) colsNamesLst.toArray(new String[colsNamesLst
				.size()]);
	}

	/**
	 * Set by addFilterQuery unless skipSchema is true; null disables field checks and numeric
	 * detection.
	 */
	IndexSchema schema = null;
	private void extractTableName(PlainSelect select) {
		// The FROM item must be a plain table; a subquery fails this cast and ends as a 406.
		Table fromItem = (Table) select.getFromItem();
		this.tableName = fromItem.getName();
		List<String> tabnameLst = new ArrayList<String>();
		tabnameLst.add("ydb.tablename");
		tabnameLst.add(this.tableName);
		params.put(tabnameLst);
	}

	/**
	 * Resolves an alias to its raw expression, then replaces every "*" (and any "@" already
	 * present) with countAllField, so the alias of count(*) becomes "count(higoempty_countall_l)".
	 * Names that are not aliases get the same replacement.
	 */
	private String mapColumnName(String s) {
		for (int i = 0; i < colsAliasNames.length; i++) {
			if (s.equals(colsAliasNames[i])) {
				return this.colsNames[i].replace('*', '@').replaceAll("@",
						countAllField);
			}
		}
		return s.replace('*', '@').replaceAll("@", countAllField);
	}

	/**
	 * Reverses mapColumnName: countAllField goes back to "*", then raw names become aliases;
	 * unknown keys are returned unchanged.
	 */
	private String unmapName(String key, HashMap<String, String> alias2colMap) {
		key = key.replaceAll(countAllField, "*");
		String kk = alias2colMap.get(key);
		return kk == null ? key : kk;
	}

	public static String countAllField = "higoempty_countall_l";

	/**
	 * Collects the field behind each aggregate into the set, ignoring plain columns. Example:
	 * ["count(*)","sum(x)","max(x)","a"] adds countAllField and x.
	 */
	public static void collectStatFields(String[] statLst, HashSet<String> fieldSet) {
		for (String stat : statLst) {
			if (stat.startsWith("count(")) {
				String count = stat.substring(6, stat.length() - 1);
				fieldSet.add(count.equals("*") ? countAllField : count);
			}
			if (stat.startsWith("sum(")) {
				fieldSet.add(stat.substring(4, stat.length() - 1));
			}
			if (stat.startsWith("max(")) {
				fieldSet.add(stat.substring(4, stat.length() - 1));
			}
			if (stat.startsWith("min(")) {
				fieldSet.add(stat.substring(4, stat.length() - 1));
			}
			if (stat.startsWith("avg(")) {
				fieldSet.add(stat.substring(4, stat.length() - 1));
			}
		}
	}

	/**
	 * Group-by columns become facet.field and aggregated fields become facet.cross.fl. With
	 * aggregates but no GROUP BY, the placeholder onlyStatField is sent as the facet field, which
	 * remapJson later drops. Without aggregates, every selected column becomes a facet field.
	 * HashSet iteration means the field order does not follow the SQL.
	 */
	private void addFacetFields(PlainSelect select) {
		HashSet<String> groupSet = new HashSet<String>();

		List<Expression> groupLst = select.getGroupByColumnReferences();
		if (groupLst != null) {
			for (Expression v : groupLst) {
				groupSet.add(mapColumnName(getExpressionName(v)));
			}
		}
		if (groupSet.size() > 0) {
			List<String> params2 = new ArrayList<String>();
			params2.add("facet.field");
			for(String c:groupSet){
				checkField(c); 
			}
			params2.addAll(groupSet);
			params.put(params2);
		}

		HashSet<String> statSet = new HashSet<String>();
		collectStatFields(this.colsNames, statSet);

		if (statSet.size() > 0) {
			List cross = new ArrayList();
			cross.add("facet.cross.fl");
			cross.addAll(statSet);
			for(String c:statSet){
				checkField(c); 
			}
			params.put(cross);
			if(groupSet.size() == 0){
				List<String> params2 = new ArrayList<String>();
				params2.add("facet.field");
				params2.add(onlyStatField);
				params.put(params2);
			}
		} else {
			List<String> params2 = new ArrayList<String>();
			params2.add("facet.field");
			for(String c:colsNames){
				checkField(c); 
			}
			params2.addAll(Arrays.asList(this.colsNames));
			params.put(params2);
		}

	}

	private static String onlyStatField = "higoempty_foronlystat";
	private static String allColumnField = "higoempty_forallcolumn";

	private void addFacetPaging(PlainSelect select) {
		// Without LIMIT the defaults are offset 0 and 20 rows; the sample "limit 1" sends a limit
		// of "1".
		String offset = "0";
		String rowCount = "20";
		Limit limit = select.getLimit();
		if (limit != null) {
			offset = String.valueOf(limit.getOffset());
			rowCount = String.valueOf(limit.getRowCount());
		}
		params.put(Arrays.asList("facet.cross.offset", offset));
		params.put(Arrays.asList("facet.cross.limit", rowCount));
	}

	/**
	 * Builds two parallel arrays, so the i-th sort field pairs with the i-th direction. The flag
	 * is "desc", so ascending gives "false". Ordering by count(*) is renamed to
	 * "countall(higoempty_countall_l)".
	 */
	private void addSortFields(PlainSelect select) {
		List<OrderByElement> orderByElementLst = select.getOrderByElements();
		if (orderByElementLst != null) {
			List sortFieldLst = new ArrayList();
			sortFieldLst.add("facet.cross.sort.fl");

			List sortDirectionLst = new ArrayList();
			sortDirectionLst.add("facet.cross.sort.desc");

			for (OrderByElement orderByElement : orderByElementLst) {

				String orderField = getExpressionName(orderByElement
						.getExpression());
				orderField = mapColumnName(orderField);

				boolean asc = orderByElement.isAsc();

				String sortDirection = asc ? "false" : "true";

				if (orderField.equals("count(" + countAllField + ")")) {
					sortFieldLst.add("countall" + "(" + countAllField + ")");
				} else {
					sortFieldLst.add(orderField);
				}
				sortDirectionLst.add(sortDirection);
			}
			params.put(sortFieldLst);
			params.put(sortDirectionLst);
		}
	}

	/**
	 * Strips any depth of nesting, so "((a = 1))" yields "a = 1".
	 */
	protected Expression unwrapParenthesis(Expression where) {
		if (where instanceof Parenthesis) {
			return unwrapParenthesis(((Parenthesis) where).getExpression());
		} else {
			return where;
		}
	}

	/**
	 * Appends conditions for where into parent, where parent1 is the group object that owns that
	 * array. An AND/OR node overwrites parent1's "filter" with its operator, a parenthesis opens a
	 * new AND group, and any other node becomes a leaf object. A leaf that buildFilterCondition
	 * handles without output, such as a partition predicate, still appends an empty object, which
	 * buildSolrQueries skips.
	 */
	public JSONArray buildFilterTree(Expression where, JSONArray parent, JSONObject parent1)
			throws JSONException {
		if (where == null) {
			return parent;
		}

		// Operands with the same operator recurse into the same list, so "a=1 AND b=2 AND c=3"
		// becomes one AND group of three leaves.
		if ((where instanceof OrExpression) || (where instanceof AndExpression)) {
			parent1.put("subQuery", "1");
			String op = (where instanceof OrExpression) ? "OR" : "AND";
			parent1.put("filter", op);
			BinaryExpression binaryExpression = (BinaryExpression) where;
			addFilterOperand(binaryExpression.getLeftExpression(), op, parent, parent1);
			addFilterOperand(binaryExpression.getRightExpression(), op, parent, parent1);
		} else if (where instanceof Parenthesis) {
			JSONArray subList = new JSONArray();
			JSONObject top = new JSONObject();
			top.put("subQuery", "1");
			top.put("filter", "AND");
			top.put("list", subList);
			Expression e = unwrapParenthesis(where);
			parent.put(top);
			buildFilterTree(e, subList, top);
		} else {
			JSONObject json = new JSONObject();
			ObjectExpression expression = buildFilterCondition(where, json);
			parent.put(json);
		}
		return parent;
	}

	/**
	 * A child whose operator differs from its parent's gets its own nested group. Example: "a=1
	 * AND b=2 OR c=3" parses as OR(AND(a,b),c), giving root filter OR with list [{AND group
	 * [a,b]}, c].
	 */
	private void addFilterOperand(Expression child, String op, JSONArray parent, JSONObject parent1)
			throws JSONException {
		if ((child instanceof OrExpression) || (child instanceof AndExpression)) {
			String childOp = (child instanceof OrExpression) ? "OR" : "AND";
			if (!childOp.equals(op)) {
				JSONArray subList = new JSONArray();
				JSONObject top = new JSONObject();
				top.put("subQuery", "1");
				top.put("filter", childOp);
				top.put("list", subList);
				parent.put(top);
				buildFilterTree(child, subList, top);
				return;
			}
		}
		buildFilterTree(child, parent, parent1);
	}

	/**
	 * Calls a no-argument method by name through reflection; any exception, including a missing
	 * method, yields null.
	 */
	private Object invokeGetter(Object o, String getter) {
		try {
			return o.getClass().getMethod(getter).invoke(o);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splits on a regex, trims each part and removes one leading and one trailing single quote:
	 * "'A', 'B'" gives ["A","B"].
	 */
	private JSONArray splitValues(String s, String pattern) {
		String[] ss = s.split(pattern);
		JSONArray value = new JSONArray();
		for (String s2 : ss) {
			s2 = s2.trim().replaceAll("^'", "").replaceAll("'$", "");
			value.put(s2);
		}
		return value;
	}

	/**
	 * True once an explicit partition list has been put into params; suppresses the default
	 * partition array in parseSql.
	 */
	boolean partitionFiltered = false;
	ExportSettings parserState = new ExportSettings();
	PartitionDateRange resultHolder = new PartitionDateRange();
	/**
	 * partitionsLimited becomes true at the first partition predicate; partitionStats then holds
	 * the partition names still allowed.
	 */
	boolean partitionsLimited = false;
	HashMap<String,ShardStat> partitionStats = new HashMap<String, ShardStat>();
	
	/**
	 * The first non-clear call loads every partition of tableName, and later calls narrow that
	 * same map, so successive predicates intersect. "clear" empties the set. Range tests use
	 * String.compareTo, so ordering is lexicographic: "10" sorts before "9". like and notlike
	 * apply String.matches to the whole name. A failed load empties the map and rethrows.
	 */
	private void filterPartitions(String  op , String value){
		if(op.equals("clear")){
			this.partitionsLimited = true;
			this.partitionStats.clear();
		}else{
			if(!this.partitionsLimited){
				try {
					this.partitionStats = YdbApi.loadShardStats(this.tableName);
				} catch (RuntimeException e) {
					logger.error("setupAllPartions",e);
					this.partitionStats =  new HashMap<String, ShardStat>();
					throw e;
				}
			}
			this.partitionsLimited = true;
			if(op.equals("notlike")){
				HashMap<String,ShardStat> next = new HashMap<String, ShardStat>();
				for(java.util.Map.Entry<String, ShardStat> e : this.partitionStats.entrySet()){
					if(!e.getKey().matches(value)){
						next.put(e.getKey(),e.getValue());
					}
				}
				this.partitionStats = next;
			}else if(op.equals("like")){
				HashMap<String,ShardStat> next = new HashMap<String, ShardStat>();
				for(java.util.Map.Entry<String, ShardStat> e : this.partitionStats.entrySet()){
					if(e.getKey().matches(value)){
						next.put(e.getKey(),e.getValue());
					}
				}
				this.partitionStats = next;
			}else if(op.equals(">")){
				HashMap<String,ShardStat> next = new HashMap<String, ShardStat>();
				for(java.util.Map.Entry<String, ShardStat> e : this.partitionStats.entrySet()){
					if(e.getKey().compareTo(value)>0){
						next.put(e.getKey(),e.getValue());
					}
				}
				this.partitionStats = next;
			}else if(op.equals(">=")){
				HashMap<String,ShardStat> next = new HashMap<String, ShardStat>();
				for(java.util.Map.Entry<String, ShardStat> e : this.partitionStats.entrySet()){
					if(e.getKey().compareTo(value)>=0){
						next.put(e.getKey(),e.getValue());
					}
				}
				this.partitionStats = next;
			}else if(op.trim().equals("<") ){
				HashMap<String,ShardStat> next = new HashMap<String, ShardStat>();
				for(java.util.Map.Entry<String, ShardStat> e : this.partitionStats.entrySet()){
					if(e.getKey().compareTo(value)<0){
						next.put(e.getKey(),e.getValue());
					}
				}
				this.partitionStats = next;
				
			}else if(op.trim().equals("<=") ){
				HashMap<String,ShardStat> next = new HashMap<String, ShardStat>();
				for(java.util.Map.Entry<String, ShardStat> e : this.partitionStats.entrySet()){
					if(e.getKey().compareTo(value)<=0){
						next.put(e.getKey(),e.getValue());
					}
				}
				this.partitionStats = next;
				
			} 
		}
		
	}

	/**
	 * Reads the left side as the column name, or as literal text for a number such as in "1=1".
	 * The operator comes from getStringExpression for binary nodes; otherwise the whole expression
	 * text is used, which later branches search for IN or IS NULL. Pseudo-columns ydbparams, ydbkv
	 * and ydbpartion go into params or the partition set; every other leaf adds
	 * {column:{operate,value}} to parent.
	 */
	protected ObjectExpression buildFilterCondition(Expression where,
			JSONObject parent) throws JSONException {

		ObjectExpression filterExpression = new ObjectExpression();

		Object columnObj = invokeGetter(where, "getLeftExpression");
		if (columnObj instanceof LongValue) {
			String longString = ((LongValue) columnObj).getStringValue();
			filterExpression.setColumnname(longString);
		} else {
			filterExpression
					.setColumnname(((Column) invokeGetter(where,
							"getLeftExpression")).getColumnName());

		}

		if (where instanceof BinaryExpression) {
			BinaryExpression v = (BinaryExpression) where;
			filterExpression.setExp(v.getStringExpression());
			// A function on the right keeps its text; other values come from getValue, and a
			// missing getter gives null, which becomes "null" below.
			if (v.getRightExpression() instanceof Function) {
				filterExpression.setValue(invokeGetter(v.getRightExpression(),
						"toString"));
			} else {
				filterExpression.setValue(invokeGetter(v.getRightExpression(),
						"getValue"));
			}
		} else {
			filterExpression
					.setExp((String) invokeGetter(where, "toString"));
		}

		JSONObject jsonObject = new JSONObject();

		String exp = filterExpression.getExp();
		String columnName = filterExpression.getColumnname();
		String columnValue = String.valueOf(filterExpression.getValue());

		// The value is URL-decoded and parsed as a JSON array appended as-is to params, so
		// ydbparams='["rows","5"]' adds rows=5 when encoded.
		if (columnName.equals("ydbparams")) {
			try {
				params.put(new JSONArray(URLDecoder.decode(columnValue, "utf-8")));
			} catch (UnsupportedEncodingException e) {
			}
			return filterExpression;
		}

		// Only the first two ":"-separated parts are used, and the second is URL-decoded: 'rows:5'
		// adds ["rows","5"]. A value without ":" fails on kv[1] and ends as a 406.
		if (columnName.equals("ydbkv")) {
			try {
				String[] kv = columnValue.split(":");
				params.put(new JSONArray(Arrays.asList(kv[0],
						URLDecoder.decode(kv[1], "utf-8"))));
			} catch (UnsupportedEncodingException e) {
			}
			return filterExpression;
		}
		
		// "NOT LIKE" is tested first so it is not treated as a like; "%" becomes ".*" for regex
		// matching. Operators other than like or a range produce an explicit list: the sample
		// ydbpartion='200w' adds ["ydb.partions","200w"], and 'a,b' adds two names.
		if (columnName.equals("ydbpartion")) {
 
			if (exp.toUpperCase().indexOf("NOT LIKE") >= 0){
				this.filterPartitions("notlike",columnValue.replaceAll("%", ".*"));
			}else if (exp.toLowerCase().equals("like")){
				this.filterPartitions("like",columnValue.replaceAll("%", ".*"));
			}else if (exp.trim().equals(">")){
				this.filterPartitions(">",columnValue);
			}else if (exp.trim().equals(">=")){
				this.filterPartitions(">=",columnValue);
			}else if (exp.trim().equals("<")){
				this.filterPartitions("<",columnValue);
			}else if (exp.trim().equals("<=")){
				this.filterPartitions("<=",columnValue); 
			}else{
				this.partitionFiltered = true;
				this.filterPartitions("clear","*");
				List<String> tabpart = new ArrayList<String>();
				tabpart.add("ydb.partions");
				if(exp.indexOf("IN") >= 0){
					String[] args = exp.split(" IN ", 2);
					String v = args[1].replaceAll("^[ ]*\\(", "").replaceAll("\\)[ ]*$", "");
					JSONArray values = this.splitValues(v, ",");
					for(int i =0;i<values.length();i++){
						tabpart.add(values.getString(i));
					}	
				}else{
					String[] args = columnValue.split(",");
					for(String p:args){
						tabpart.add(p);
					}
				}
				params.put(tabpart);
				
			}
			 
			return filterExpression;
		}

		// A condition with this value is dropped entirely.
		if (columnValue.equals("ydb_ignore_for_input")) {
			return filterExpression;
		}

		// Default single-value array, replaced by most branches below.
		JSONArray value = new JSONArray();
		value.put(columnValue);
		jsonObject.put("value", value);
		// The textual IS NULL tests run on the full expression text; "IS NOT NULL" does not
		// contain "IS NULL", so the order is unambiguous. Null is queried as the literal value
		// "null".
		if (exp.toUpperCase().indexOf("IS NULL") >= 0) {
			JSONArray valueNull = new JSONArray();
			valueNull.put("null");
			jsonObject.put("value", valueNull);
			jsonObject.put("operate", QueryOp.EQ);
		} else if (exp.toUpperCase().indexOf("IS NOT NULL") >= 0) {
			JSONArray valueNull = new JSONArray();
			valueNull.put("null");
			jsonObject.put("value", valueNull);
			jsonObject.put("operate", QueryOp.NEQ);
		} else if (exp.equals("=")) {
			jsonObject.put("operate", QueryOp.EQ);
		} else if (exp.equals("<>")) {
			jsonObject.put("operate", QueryOp.NEQ);
		} else if (exp.equals(">=")) {
			jsonObject.put("operate", QueryOp.GT_EQ);
		} else if (exp.equals(">")) {
			jsonObject.put("operate", QueryOp.GT);
		} else if (exp.equals("<=")) {
			jsonObject.put("operate", QueryOp.LT_EQ);
		} else if (exp.equals("<")) {
			jsonObject.put("operate", QueryOp.LT);
		} else if (exp.toUpperCase().indexOf("NOT LIKE") >= 0) {
			jsonObject.put("operate", QueryOp.NOTLIKE);
			jsonObject.put("value", columnName + ":"
					+ stripQuotes(columnValue.replaceAll("%", "*")));
			columnName = String.valueOf(Math.random());
		} else if (exp.toLowerCase().equals("fq")) {
			jsonObject.put("operate", QueryOp.CUSTOM_1000);
			jsonObject.put("value", columnValue);
			columnName = String.valueOf(Math.random());
		} else if (exp.toLowerCase().equals("like")) {// like
			jsonObject.put("operate", QueryOp.CUSTOM_1000);
			// Special like forms keep CUSTOM_1000. ydb_raw_query_s uses the value raw and
			// ydb_code_query_s URL-decodes it. "proximity@3@a@b" gives col_ptyn:"..."~3 over the
			// words "a b", with 99999 producing ~0. "contains@s@w" gives col_s: followed by the
			// escaped words. Any other like switches to LIKE with "%" turned into "*".
			if (columnName.equalsIgnoreCase("ydb_raw_query_s")) {
				jsonObject.put("value", columnValue);
			} else if (columnName.equalsIgnoreCase("ydb_code_query_s")) {
				try {
					jsonObject.put("value",
							URLDecoder.decode(columnValue, "utf-8"));
				} catch (UnsupportedEncodingException e) {
				}
			} else if (columnValue.startsWith("proximity@")) {
				String[] vv = columnValue.split("@");
				StringBuffer sb = new StringBuffer();
				String spa = "";
				for (int i = 2; i < vv.length; i++) {
					sb.append(spa).append(vv[i]);
					spa = " ";
				}
				if (vv[1].equals("99999")) {
					jsonObject.put("value", columnName + "_ptyn:\""
							+ StringUtils.proximity_forSearch(sb.toString())
							+ "\"~0");
				} else {
					jsonObject.put("value", columnName + "_ptyn:\""
							+ StringUtils.proximity_forSearch(sb.toString())
							+ "\"~" + vv[1]);
				}

			} else if (columnValue.startsWith("contains@")) {
				String[] vv = columnValue.split("@");
				StringBuffer sb = new StringBuffer();
				String spa = "";
				for (int i = 2; i < vv.length; i++) {
					sb.append(spa).append(vv[i]);
					spa = " ";
				}
				jsonObject.put("value", columnName + "_" + vv[1] + ":"
						+ escapeSpecialChars(stripQuotes(StringUtils.proximity_forSearch(
								sb.toString()))));
			} else {
				jsonObject.put("operate", QueryOp.LIKE);
				jsonObject.put("value", columnName + ":"
						+ stripQuotes(columnValue.replaceAll("%", "*")));
			}
			columnName = String.valueOf(Math.random());
		} else if (exp.indexOf("NOT IN") >= 0) {
			String[] rawvalues = exp.split(" NOT IN ", 2);
			String v = rawvalues[1].replaceAll("^[ ]*\\(", "").replaceAll(
					"\\)[ ]*$", "");
			jsonObject.put("operate", QueryOp.NOT_IN);
			JSONArray values = this.splitValues(v, ",");
			jsonObject.put("value", values);

		} else if (exp.indexOf("IN") >= 0) {
			String[] rawvalues = exp.split(" IN ", 2);
			String v = rawvalues[1].replaceAll("^[ ]*\\(", "").replaceAll(
					"\\)[ ]*$", "");
			jsonObject.put("operate", QueryOp.IN);
			JSONArray values = this.splitValues(v, ",");
			jsonObject.put("value", values);

		} else {
			jsonObject.put("operate", exp);
			JSONArray values = this.splitValues(columnValue, ",");
			jsonObject.put("value", values);
		}
		parent.put(columnName, jsonObject);
		return filterExpression;
	}

	/**
	 * Only a plain SELECT passes these casts; unions or other statements fail and surface as a 406
	 * from parseSql.
	 */
	@SneakyThrows
	public PlainSelect parseSelect(String sql) {
		CCJSqlParserManager parserManager = new CCJSqlParserManager();
		Select select = (Select) parserManager.parse(new StringReader(sql));
		PlainSelect ps = (PlainSelect) select.getSelectBody();
		return ps;
	}

	/**
	 * buildFilterTree runs before the schema lookup, so an explicit partition list from ydbpartion
	 * is already in params when YdbUniqPartions reads them. A lookup failure records 405 and
	 * leaves schema null instead of throwing.
	 */
	private void addFilterQuery(PlainSelect select) throws JSONException,
			UnsupportedEncodingException {
		Expression where = unwrapParenthesis(select.getWhere());
		JSONArray conditions = new JSONArray();
		JSONObject root = new JSONObject();
		root.put("subQuery", "1");
		root.put("filter", "AND");
		root.put("list", conditions);
		
		
		

		String queryTree = buildFilterTree(where, conditions, root)
				.toString();
		if(!this.skipSchema){
			try {
				schema = IndexSchema.INSTANCE(CachePathResolver.resolve(this.tableName, YdbUniqPartions.getPartions(this.toSolrParams())));
			} catch (Throwable e) {
				schema = null;
				errorCode = 405;
				errorMsg = "can not found table name "+ this.tableName +"\t"+String.valueOf(where);
			}
		}
		
		
		

		List fqList = buildSolrQueries(queryTree,schema);
		List fqParams = new ArrayList();
		fqParams.add("fq");
		if(fqList.size() > 0){
			// Solr intersects separate fq parameters, so an OR root with several clauses is joined
			// into a single fq; an AND root sends each clause as its own value.
			if("or".equals(root.get("filter").toString().toLowerCase()) && fqList.size()>1){
				StringBuffer sb = new StringBuffer();
				String spa = "";
				Iterator it = fqList.iterator();
				
				while(it.hasNext()){
					
					String f = (String) it.next();
					sb.append(spa).append(f);
					spa = " OR ";
				}
				fqParams.add(sb.toString());
			}else{
				fqParams.addAll(fqList);
			}
		}

		
		// Added even when empty, giving an "fq" name with no values.
		params.put(fqParams);
	}
	
	
	/**
	 * Like and custom values are already complete clauses and are left alone. Otherwise JSON array
	 * text such as ["A","B"] becomes "A,B", and for IN or NOT_IN any space, tab, CR or LF also
	 * becomes a comma, so "A B" also gives "A,B".
	 */
	public static String normalizeValue(String value,String action) throws JSONException{
		if(QueryOp.CUSTOM_1000.equals(action) || QueryOp.LIKE.equals(action) || QueryOp.NOTLIKE.equals(action)){
			
		}else{
			if(value.startsWith("[") && value.endsWith("]")){
				JSONArray va = new JSONArray(value);
				int va_len = va.length();
				StringBuffer sb = new StringBuffer();
				
				for(int i =0;i<va_len;i++){
					if(i > 0){
						sb.append(",");
					}
					sb.append(va.get(i));
				}
				value = sb.toString();
			}
			if(QueryOp.IN.equals(action) || QueryOp.NOT_IN.equals(action)){
				value = value.replaceAll(" ", ",").replaceAll("\t", ",").replaceAll("\r", ",").replaceAll("\n", ",");
			}
		}
		return value;
	}

	/**
	 * Recurses through the group tree. Empty groups are dropped, a group with one clause is
	 * inlined, and larger groups are parenthesised and joined by their filter. Example: an OR
	 * group of a=1 and b=2 yields "(a:1 OR b:2)". Each key of a leaf object gives one clause, and
	 * null clauses are skipped.
	 */
	public static ArrayList<String> buildSolrQueries(String s,
			IndexSchema indexSchema ) throws JSONException, UnsupportedEncodingException {
		ArrayList<String> queries = new ArrayList();
		JSONArray array = new JSONArray(s.trim());
		for (int i = 0; i < array.length(); ++i) {
			JSONObject obj = array.getJSONObject(i);

			if (obj.has("subQuery")) {
				String filterQuery="AND";
				if(obj.has("filter")){
					filterQuery = obj.getString("filter").toUpperCase();
				} 
				ArrayList subQueries = buildSolrQueries(obj.getJSONArray("list").toString(),indexSchema);
				if (subQueries.size() == 0)
					continue;
				if (subQueries.size() == 1) {
					queries.add((String) subQueries.get(0));
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append("(");
					java.util.Iterator it = subQueries.iterator();
					String space = "";
					while (it.hasNext()) {
						String q = (String) it.next();
						sb.append(space);
						sb.append(q);
						space = " "+filterQuery+" ";
					}
					sb.append(")");
					queries.add(sb.toString());
				}
			} else {
				Iterator it = obj.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					JSONObject conf = obj.getJSONObject(key);
					String value = String.valueOf(conf.get("value"));
					String action = conf.getString("operate");
					
					value = normalizeValue(value, action);
					String query = buildQueryClause(conf.getString("operate"),
							key, value,indexSchema);

					if (query != null) {
						queries.add(query);
					}

				}
			}

		}
		return queries;
	}

	/**
	 * Backslash-escapes each character in the class, including space; "*" is not in it, so
	 * wildcards survive: "a b*" becomes "a\ b*".
	 */
	public static String escapeQueryChars(boolean allowSpace, String s) {  
		  
        StringBuffer sb = new StringBuffer();  
        Pattern complie = Pattern.compile("[+\\-&|!(){}\\[\\]^\"~?:(\\) ]");  
        Matcher matcher = complie.matcher(s);  
        while (matcher.find()) {  
            matcher.appendReplacement(sb, "\\\\" + matcher.group());  
        }  
        matcher.appendTail(sb);  
        return sb.toString();  
    } 
	/**
	 * Same class plus "*", so asterisks become literal characters.
	 */
	public static String escapeSpecialChars(String s){
		StringBuffer sb = new StringBuffer();  
        Pattern complie = Pattern.compile("[+\\-&|!(){}\\[\\]^\"~?:(\\)* ]");  
        Matcher matcher = complie.matcher(s);  
        while (matcher.find()) {  
            matcher.appendReplacement(sb, "\\\\" + matcher.group());  
        }  
        matcher.appendTail(sb);  
        return sb.toString();
	}
	
	/**
	 * Adds U+3000 and tab to the class and returns the original object when nothing matched, so a
	 * non-string input keeps its type.
	 */
	public static Object escapeIfNeeded(Object s){ 
		if (s == null){
			return null;
		}
		StringBuffer sb = new StringBuffer();  
        Pattern complie = Pattern.compile("[+\\-&|!(){}\\[\\]^\"~?:(\\)* \u3000\t]");  
        Matcher matcher = complie.matcher(String.valueOf(s));  
        boolean found = false;
        while (matcher.find()) {  
            matcher.appendReplacement(sb, "\\\\" + matcher.group());  
            found = true;
        }  
        matcher.appendTail(sb);  
        if(found){
        	return sb.toString();
        }else{
        	return s;
        }
	}

	private static String buildQueryClause(String opt, String key, String value,
			IndexSchema indexSchema ) throws UnsupportedEncodingException {
		String customQuery = QueryCustomParser
				.CustFromQuery(opt, key, value,indexSchema );
		if (customQuery != null) {
			return customQuery;
		}
		// Without a schema every field is treated as text.
		boolean isText = indexSchema == null ? true : !DocValues2.isNumericField(indexSchema, key);
		if (QueryOp.EQ.equalsIgnoreCase(opt)) {
			return key + ":" + escapeQueryChars(isText,value);
		} else if (QueryOp.NEQ.equalsIgnoreCase(opt)) {
			return ("-" + key) + ":" + escapeQueryChars(isText,value.replaceAll(" ", "@space@"));
		} else if (QueryOp.GT.equalsIgnoreCase(opt)) {
			return key + ":{" + escapeQueryChars(isText,value.replaceAll(" ", "@space@")) + " TO *}";
		} else if (QueryOp.LT.equalsIgnoreCase(opt)) {
			return key + ":{* TO " + escapeQueryChars(isText,value.replaceAll(" ", "@space@")) + "}";
		} else if (QueryOp.GT_EQ.equalsIgnoreCase(opt)) {
			return key + ":[" + escapeQueryChars(isText,value.replaceAll(" ", "@space@")) + " TO *]";
		} else if (QueryOp.LT_EQ.equalsIgnoreCase(opt)) {
			return key + ":[* TO " + escapeQueryChars(isText,value.replaceAll(" ", "@space@")) + "]";
		} else if (QueryOp.IN.equalsIgnoreCase(opt)
				|| QueryOp.NOT_IN.equalsIgnoreCase(opt)) {
			boolean notIn = QueryOp.NOT_IN.equalsIgnoreCase(opt);
			String[] values = value.split(",");
			StringBuffer sb = new StringBuffer();
			if(notIn){
				sb.append("-");
			}
			sb.append(key);
			sb.append(":(");
			String space = "";
			for (String v : values) {
				sb.append(space);
				sb.append(escapeSpecialChars(v));
				space = " OR ";
			} 
			sb.append(")");
			return sb.toString();
		} else if (QueryOp.LIKE.equalsIgnoreCase(opt)) {
			return value;
		} else if (QueryOp.NOTLIKE.equalsIgnoreCase(opt)) {
			return "-" + value;
		} else if (QueryOp.CUSTOM_1000.equalsIgnoreCase(opt)) {
			return value;
		} else {
			return null;
		}
	}

	/**
	 * Trims and removes every single quote, not only those at the ends: "'it''s'" becomes "its".
	 */
	private String stripQuotes(String string) {
		return string.trim().replaceAll("'", "");
	}
}
