/*
 * Runs one client statement for a Hive Thrift server session, first trying a non-Spark path and
 * otherwise falling back to Spark SQL. runInternal calls execute either directly or on a
 * background thread under the caller's UGI. execute rewrites the SQL and asks
 * SqlAdapter.MdrillCheck whether it is a "data" or "mdrill" command; for those it fills the rows
 * queue with string maps, and otherwise it runs the SQL through the HiveContext and keeps an
 * iterator over the result. isHiveMode records which path was taken, and getResultSetSchema and
 * getNextRowSet read from the matching source only after execute reaches FINISHED. close and
 * cancel both end in cleanup, which empties the queue.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.valmedor.SeriesData;
import cn.net.valmedor.HiveParentSqlParser;
import cn.net.valmedor.SqlParser;

import com.alipay.bluewhale.core.utils.StormUtils;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.shims.Utils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hive.service.cli.FetchOrientation;
import org.apache.hive.service.cli.HiveSQLException;
import org.apache.hive.service.cli.OperationState;
import org.apache.hive.service.cli.RowSet;
import org.apache.hive.service.cli.RowSetFactory;
import org.apache.hive.service.cli.SessionHandle;
import org.apache.hive.service.cli.TableSchema;
import org.apache.hive.service.cli.operation.ExecuteStatementOperation;
import org.apache.hive.service.cli.session.HiveSession;
import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.Attribute;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.hive.HiveContext$;
import org.apache.spark.sql.hive.HiveMetastoreTypes;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.BinaryType;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DateType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.TimestampType;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.JavaConverters;

@SuppressWarnings({"unused", "unchecked"})
public class MdrillExecuteStatementOperation extends ExecuteStatementOperation {
	static Logger LOG = Logger.getLogger("zalsaza.MdrillExecuteStatementOperation"); 											
	// Kept here as well as passed to the superclass, because cleanup reads it to decide whether
	// there is a background future to cancel.
	boolean runInBackground;
	HiveContext hiveContext;
	// Maps a session to the Spark scheduler pool its statements should run in; execute looks up
	// the parent session's handle here before running Spark SQL.
	Map<SessionHandle, String> sessionToActivePool;
	// Carries the client's SQL text; getStrsql gives what the superclass records as the statement
	// and what execute rewrites.
	Adapter.HiveParentSqlInfo hiveParentSql;
	public MdrillExecuteStatementOperation(Adapter.HiveParentSqlInfo hiveParentSql,
			HiveSession parentSession, Map<String, String> confOverlay,
			boolean runInBackground, HiveContext hiveContext,
			Map<SessionHandle, String> sessionToActivePool) {
		super(parentSession, hiveParentSql.getStrsql(), confOverlay, runInBackground);
		this.hiveParentSql = hiveParentSql;
		this.hiveContext = hiveContext;
		this.sessionToActivePool = sessionToActivePool;
		this.runInBackground = runInBackground;
	}

	// Set only when execute commits to the Spark path; it then selects the Spark schema and cell
	// conversion, and gates job-group clearing, cancelling and the listener error and finish
	// calls.
	private AtomicBoolean isHiveMode = new AtomicBoolean(false);
	// The Spark result and the iterator over its rows; both stay null unless the Spark path ran.
	private DataFrame result = null;
	private Iterator<Row> iter = null;
	// Column types of the Spark result in output order, rebuilt on each Spark execution and
	// indexed by ordinal when converting cells.
	private ArrayList<DataType> dataTypes = new ArrayList<DataType>();
	// Handed to BrocastInParser.brocastIn together with the SQL on each execute.
	LinkedBlockingQueue<SeriesData> broadList = new LinkedBlockingQueue<SeriesData>();
	// With no result or zero output columns this reports one string column named Result; otherwise
	// it gives one field per analyzed output attribute, with its name and Hive metastore type
	// name, so a LongType attribute is reported as bigint.
	public TableSchema resultSchema_rawspark() {
		if (result == null || result.queryExecution().analyzed().output().size() == 0) {
			return new TableSchema(Arrays.asList(new FieldSchema[] {
		                new FieldSchema("Result", "string", "")
		            }));
		}
		 else {
			 List<FieldSchema> schema = new ArrayList<FieldSchema>();
			 for (Attribute attr : JavaConverters.asJavaListConverter(result.queryExecution().analyzed().output()).asJava()) {
				 schema.add(new FieldSchema(attr.name(), HiveMetastoreTypes.toMetastoreType(attr.dataType()), ""));
			 }
			 return new TableSchema(schema);
		}
	}
	
	// Reads one non-null cell using the type recorded in dataTypes for that ordinal. Arrays, maps and
	// structs go as the text Hive writes for them; any type not listed here is returned as null.
	public void addNonNullColumnValue_rawspark(Row row, Object[] result, int ordinal) {
		DataType dat = dataTypes.get(ordinal);
		if(dat instanceof StringType){
			result[ordinal] = row.getString(ordinal);
		}
		else if(dat instanceof IntegerType){
			result[ordinal] = row.getInt(ordinal);
		} else if(dat instanceof BooleanType){
			result[ordinal] = row.getBoolean(ordinal);
		} else if(dat instanceof DoubleType){
			result[ordinal] = row.getDouble(ordinal);
		} else if(dat instanceof FloatType){
			result[ordinal] = row.getFloat(ordinal);
		} else if(dat instanceof DecimalType){
			result[ordinal] = row.getDecimal(ordinal);
		} else if(dat instanceof LongType){
			result[ordinal] = row.getLong(ordinal);
		} else if(dat instanceof ByteType){
			result[ordinal] = row.getByte(ordinal);
		} else if(dat instanceof ShortType){
			result[ordinal] = row.getShort(ordinal);
		} else if(dat instanceof DateType || dat instanceof TimestampType || dat instanceof BinaryType){
			result[ordinal] = row.get(ordinal);
		} else if(dat instanceof ArrayType || dat instanceof MapType || dat instanceof StructType){
			result[ordinal] = HiveContext$.MODULE$.toHiveString(new Tuple2<Object, DataType>(row.get(ordinal), dat));
		} else {
			result[ordinal] = null;
		}
	}
	

	@Override
	protected void runInternal() throws HiveSQLException {
		// Marks the operation PENDING with a result set, then runs execute on the caller's thread,
		// where its exceptions propagate, or submits it to the session manager's background pool.
		setState(OperationState.PENDING);
		setHasResultSet(true);
		if (!runInBackground) {
			execute();
		} else {
			try {
				// The UGI is captured on the submitting thread so the background run executes as
				// the same user through doAs.
				final UserGroupInformation ugi = Utils.getUGI();
				Runnable r = new Runnable(){
					@Override
					public void run() {
				       PrivilegedExceptionAction<Object> doAsAction = new PrivilegedExceptionAction<Object>() {
				          @Override
				          public Object run() {
				              try {
				            	  execute();
							} catch (HiveSQLException e) {
								// Nothing waits on the background thread to rethrow, so the error
								// is recorded on the operation and the state set to ERROR here; a
								// failure to change state is ignored.
								setOperationException(e);
				                LOG.error("setBackgroundHandle  execute "+hiveParentSql.getStrsql() +"\t"+ statementId, e);
				                try {
									setState(OperationState.ERROR);
								} catch (HiveSQLException e1) {}
							}
				            return new Object();
				          }
				        };
				        try {
				          ugi.doAs(doAsAction);
				        } catch (Throwable e) {
				          LOG.error("setBackgroundHandle  execute "+hiveParentSql.getStrsql() +"\t"+ statementId, e);
				          setOperationException(new HiveSQLException("doAs"+StormUtils.getLineInfo(e), e));
			              try {
								setState(OperationState.ERROR);
							} catch (HiveSQLException e1) { }
				        }
                }};
				setBackgroundHandle(parentSession.getSessionManager().submitBackgroundOperation(r));
			} catch (Throwable e) {
				// Reached when the UGI lookup or the submission itself fails; unlike the
				// background path, this rethrows to the caller.
				setState(OperationState.ERROR);
				LOG.error("setBackgroundHandle execute "+hiveParentSql.getStrsql() +"\t"+ statementId, e);
				HiveSQLException error = new HiveSQLException("execute "+StormUtils.getLineInfo(e), e);
				setOperationException(error);
        throw error;
			}
		}
	}

	
	// Rows from the data and mdrill paths as column-name to string-value maps; getNextRowSet
	// drains it by polling, so each row is delivered once.
	LinkedBlockingQueue<HashMap<String, String>> rows = new LinkedBlockingQueue<HashMap<String, String>>();

	// Passed to SqlParser as its default value so absent cells come back as this text;
	// getNextRowSet turns it, like a missing key, into SQL null.
	private String mdrillNUllstr = "--mdrill_null_str--";
	// Result of SqlAdapter.MdrillCheck, or null when the check or validation threw, which sends
	// execute to Spark. Its columnName and columnType lists define the schema on the non-Spark
	// paths.
	Adapter.MdrillInfo mdrill = null;
	// Copy of the rewritten SQL, used only in the error logs of execute's catch blocks.
	String hiveOrYdbSql_fordebug = "";
	@SuppressWarnings("deprecation")
	public void execute() throws HiveSQLException {
		// A fresh UUID per run names the Spark job group and the listener entries, so cancel can
		// target a Spark job only after this is set.
		this.statementId = UUID.randomUUID().toString();
			LOG.info("Running mdrill query " +  hiveParentSql.getStrsql() + " with " + statementId);
		    try {
		    setState(OperationState.RUNNING);
					rows.clear();
					ClassLoader cl = hiveContext.executionHive().state().getConf().getClassLoader();
				    // Code on this thread that loads classes through the context loader then
				    // resolves them the same way as the Hive execution state does.
				    Thread.currentThread().setContextClassLoader(cl);
				    // Two rewrites run in order, brocastIn with broadList and then
				    // HiveParentSqlParser.rewriteSql on its output; the result is what both
				    // MdrillCheck and the Spark fallback see.
				    String brocastSql = BrocastInParser.brocastIn(broadList,hiveContext, hiveParentSql.getStrsql());
				    LOG.info("brocastIn:"+ brocastSql);
				    String hiveOrYdbSql = HiveParentSqlParser.rewriteSql(brocastSql, true);
				    hiveOrYdbSql_fordebug = String.valueOf(hiveOrYdbSql);
				    try{
					    	mdrill = SqlAdapter.MdrillCheck(hiveOrYdbSql);
					    	if(mdrill!=null && mdrill.cmdType.equals("mdrill") ){
					    		SqlParser.validateSql(mdrill.mdrillsql); 	
					    	}
				    }catch(Throwable e){
				    	LOG.error("MdrillExecuteStatementOperation", e);
				    	mdrill = null;
				    }
				    boolean outMdrill = false;
				    // A data command supplies its rows directly: a mkrows task, when present, is
				    // given the HiveContext and run first, then all of mdrill.rows are queued.
				    // This branch never reaches Spark.
				    if(mdrill!=null && mdrill.cmdType.equals("data")){
				    	if(mdrill.mkrows!=null){
				    		mdrill.hiveFormkRows = hiveContext;
					    	mdrill.mkrows.run();
				    	}
				    	rows.addAll(mdrill.rows);   	
				    }
				    else{
				    	if(mdrill!=null && mdrill.cmdType.equals("mdrill")){
				    		SqlParser db1 = new SqlParser(false);
				    		db1.setDefaultValue(mdrillNUllstr);
				    		db1.parseSql(mdrill.mdrillsql, 0L);
				    		AtomicBoolean isGuess = new AtomicBoolean(false);
				    		// isGuess is set by the executor; a non-zero networkcode, a non-zero
				    		// code or a guessed result each leave outMdrill false, which falls
				    		// through to Spark below.
				    		JSONObject result = db1.execute(false, false, false,isGuess,true);
			    		if(result.has("networkcode") && !result.get("networkcode").equals("0")){
			    			LOG.error("Running mdrill query networkcode exception " + mdrill.mdrillsql + " with " + statementId + ",networkcode="+result.get("networkcode"));
			    		}
			    		else{
				    		if(result.has("code") && !result.get("code").equals("0")){
				        			LOG.error("Running mdrill query exception " + mdrill.mdrillsql + "\t"+statementId+"," + result.getString("msg"));
				        		}
				        		else{
				        			if(isGuess.get()){
				        				LOG.error("Running mdrill query isguess result " + mdrill.mdrillsql + "\t"+statementId);
				        			}else{
				        				outMdrill = true;
				        			}
				        		}
			    		}
			    		if(outMdrill && result.has("list")){
			    			JSONArray list = result.getJSONArray("list");
				        		if(list.length()>0){
				        			for(int ii = 0; ii<list.length();ii++){
				        				HashMap<String, String> row = new HashMap<String, String>();
				        				JSONObject tt = list.getJSONObject(ii);
				        				// An entry is either a flat object or one holding groupby
				        				// and/or stat objects; both parts go into the same map,
				        				// stat after groupby, so a key present in both keeps the
				        				// stat value.
				        				if(!tt.has("groupby") && !tt.has("stat")){
				        					columnValues(tt, row);
				        				}
				        				else{
				        					if(tt.has("groupby")){
				        						columnValues(tt.getJSONObject("groupby"), row);
				        					}
				        					if(tt.has("stat")){
				        						columnValues(tt.getJSONObject("stat"), row);
				        					}
				        				}
				        				rows.put(row);
				        			}
				        		}
				        		LOG.info("Running mdrill query " +  hiveParentSql.getStrsql() + " with " + statementId + ",list.length="+list.length()+",rows:"+rows.size());
				        	}
				    	}
				    	// Reached for non-data statements when mdrill is null or its execution was
				    	// rejected.
				    	if(!outMdrill){
				    		// A rewrite failure (a refused drop/truncate) comes before onStatementStart:
				    		// the listener knows no such statement, so it is not reported there.
				    		String sparkSql = SqlAdapter.parser(hiveOrYdbSql);
					    	// Set before onStatementStart so the catch below calls
					    	// onStatementError only for statements the listener was told about.
					    	isHiveMode.set(true);
			        		HiveThriftServer2.listener().onStatementStart(
			                statementId,
			                parentSession.getSessionHandle().getSessionId().toString(),
			                sparkSql,
			                statementId,
			                parentSession.getUsername());
			    			// Tags this statement's jobs with statementId, which cancel passes to
			    			// cancelJobGroup; the false flag means task threads are not
			    			// interrupted when the group is cancelled.
			    			hiveContext.sparkContext().setJobGroup(statementId, sparkSql, false);
			    			String pool = this.sessionToActivePool.get(parentSession.getSessionHandle());
			    			if(pool != null) {
			      				hiveContext.sparkContext().setLocalProperty("spark.scheduler.pool", pool);
			    			}
			    			hiveContext.setConf("ydb.adapter.sql", sparkSql);
			    			result = hiveContext.sql(sparkSql);
			    			HiveThriftServer2.listener().onStatementParsed(statementId, result.queryExecution().toString());
			    		    // With incrementalCollect set to true, rows reach the driver one
			    		    // partition at a time through toLocalIterator; otherwise collect loads
			    		    // the whole result at once.
			    		    String ictest = hiveContext.getConf("spark.sql.thriftServer.incrementalCollect", "false");
			    		    if(ictest.equals("true")){
				    		      iter = JavaConversions.asJavaIterator(result.rdd().toLocalIterator());
			    		    } else{
			    		    	iter = Arrays.asList(result.collect()).iterator();
			    		    }
			    		    // Built from the same analyzed output that resultSchema_rawspark
			    		    // reads, so cell conversion and schema line up by ordinal.
			    		    dataTypes.clear();
			    		    for (Attribute attr : JavaConversions.asJavaList(result.queryExecution().analyzed().output())) {
			    		    	dataTypes.add(attr.dataType());
			    		    }
				    	}
				    }
		    }catch(HiveSQLException e){
		    	// A HiveSQLException after a cancel ends quietly: no exception is recorded, the
		    	// state stays CANCELED and nothing is rethrown.
		    	OperationState nowState2 = getStatus().getState();
		     	if(nowState2 == OperationState.CANCELED){
		     			return;
		     	}
				setOperationException(e);
		    	LOG.error("execute " + hiveParentSql.getStrsql() +"\t"+ hiveOrYdbSql_fordebug +"\t" + statementId+"," + nowState2, e);
				setState(OperationState.ERROR);
				throw e;
		    } catch (Throwable e) {
		     	// Any other failure is wrapped with StormUtils line info into a HiveSQLException,
		     	// recorded, and rethrown after the state becomes ERROR.
		     	OperationState nowState = getStatus().getState();
		    	LOG.error("execute " + hiveParentSql.getStrsql() +"\t"+ hiveOrYdbSql_fordebug +"\t" + statementId+"," + nowState , e);
		    	setState(OperationState.ERROR);
		        HiveSQLException error = new HiveSQLException("execute "+StormUtils.getLineInfo(e), e);
				setOperationException(error);
		        if (isHiveMode.get()) {
					HiveThriftServer2.listener().onStatementError(statementId, e.getMessage(), e.toString());
		        }
		        throw error;
		    }
			// getNextRowSet asserts FINISHED, so rows become fetchable only from this point.
			setState(OperationState.FINISHED);
		    if (isHiveMode.get()) {
				HiveThriftServer2.listener().onStatementFinish(statementId);
			}
	}

	// Copies every key of the object into datas as its string value, replacing earlier entries
	// with the same key; the returned JSONObject is always a new, empty one.
	public JSONObject columnValues(JSONObject row,HashMap<String, String> datas){
		JSONObject y = new JSONObject();
		Iterator<?> sss = row.keys();
		for (;sss.hasNext();) {
			String ff = String.valueOf(sss.next());
			String x = row.getString(ff);
			datas.put(ff, x);
		}
		return y;
	}




    public void close() throws HiveSQLException {
        LOG.info("CLOSING " + statementId);
        // clearJobGroup drops the group tag from the calling thread's local properties; cleanup
        // then sets CLOSED, empties the queue and cancels a background run.
        if (isHiveMode.get()) {
        		hiveContext.sparkContext().clearJobGroup();
        }
        cleanup(OperationState.CLOSED);
      }
    
    // Empty until execute assigns a UUID; cancel checks for empty so an operation cancelled before
    // running cancels no job group.
    String statementId = "";
  
    public void cancel() throws HiveSQLException {
        // The data and mdrill paths have no Spark jobs, so for them only cleanup's
        // background-future cancel applies.
        if (isHiveMode.get() && !statementId.isEmpty()) {
      		  hiveContext.sparkContext().cancelJobGroup(statementId);
        }
        LOG.info("Cancel " + statement+ " with " + statementId +"");
        cleanup(OperationState.CANCELED);
      }

  	@Override
  	public TableSchema getResultSetSchema() {
  		if(isHiveMode.get()){
  			return resultSchema_rawspark();
  		}
  		// The non-Spark schema pairs mdrill's names and types by index up to the shorter list;
  		// three names and two types give two columns.
  		List<FieldSchema> schema = new ArrayList<FieldSchema>();
		int len = Math.min(mdrill.columnName.size(), mdrill.columnType.size()) ;
		for(int i=0;i<len ;i++){
			schema.add(new FieldSchema(mdrill.columnName.get(i), mdrill.columnType.get(i), ""));
		}
		return new TableSchema(schema);
  	}

  	@Override
  	public RowSet getNextRowSet(FetchOrientation orientation, long maxRowsL)
  			throws HiveSQLException {
      validateDefaultFetchOrientation(orientation);
      assertState(OperationState.FINISHED);
      setHasResultSet(true);
      // Each call returns at most maxRowsL rows, continuing where the last stopped; 250 rows
      // fetched 100 at a time arrive as 100, 100, 50, then empty sets.
      RowSet rowSet = RowSetFactory.create(getResultSetSchema(), getProtocolVersion());
  		if(isHiveMode.get()){
  			if(!iter.hasNext()){
	  			return rowSet;
	  		}
		    	 LOG.info("Running hive query " + statementId+ ",getNextRowSet=" + maxRowsL+",rows:"+rows.size());
	      		for (int i = 0; (i < maxRowsL) && (iter.hasNext()); i++) {
	      			Row row = iter.next();
	      			Object[] fields = new Object[row.length()];
	      			for (int j = 0; j < row.length(); j++) {
	      				// Nulls are handled here because addNonNullColumnValue_rawspark reads
	      				// cells with typed getters.
	      				if (row.isNullAt(j)) {
	      					fields[j] = null;
	      				} else {
	      					addNonNullColumnValue_rawspark(row, fields, j);
	      				}
	      			}
	      			rowSet.addRow(fields);
	      		}
		}
		else{
			LOG.info("Running mdrill query " + statementId+ ",getNextRowSet=" + maxRowsL+",rows:"+rows.size());
			int len = Math.min(mdrill.columnName.size(), mdrill.columnType.size());
			for(int i=0;i<maxRowsL && rows.size() > 0;i++){
	    			HashMap<String, String> x = rows.poll();
	    			Object[] xx = new Object[len];
	    			for(int c = 0;c<len;c++){
	    				String cc = mdrill.columnName.get(c);
	    				String jj = x.get(cc);
	    				String cct = mdrill.columnType.get(c);
	    				// Values are strings and the declared column type picks the Java type; a
	    				// missing key or the null sentinel gives null, as does any unlisted type
	    				// such as date.
	    				if(jj == null || this.mdrillNUllstr.equals(jj)){
				          xx[c] = null;
	    				}
	    				else{
	    					if(cct.equals("bigint")){
	    						xx[c] = cn.net.zalsaza.ydb.utils.Utils.parseDoubleToLong(jj);
	    					}
	    					else if(cct.equals("boolean")){
	    						// Only a case-insensitive "true" gives true: "TRUE" is true, while
	    						// "1" or "yes" is false.
	    						xx[c] = Boolean.valueOf(jj.toLowerCase().equals("true"));
	    					}
	    					else if(cct.equals("string")){
	    						xx[c] = jj;
	    					}
	    					else if(cct.equals("double")){
	    						xx[c] = cn.net.zalsaza.ydb.utils.Utils.parseDouble(jj);
	    					}
	    					else if(cct.equals("float")){
	    						xx[c] = cn.net.zalsaza.ydb.utils.Utils.parseFloat(jj);
	    					}
	    					else if(cct.equals("int")){
	    						xx[c] = cn.net.zalsaza.ydb.utils.Utils.parseDoubleInt(jj);
	    					}
	    					else{
	    						xx[c] = null;
	    					}
	    				}
	    			}
	    			rowSet.addRow(xx);
			}
		}
  		return rowSet;
  	}

    // Sets the final state and drops undelivered rows; for a background run it cancels the future
    // with interruption, so a still-running execute thread is interrupted.
    private void cleanup(OperationState state) throws HiveSQLException {
        setState(state);
        rows.clear();
        if (this.runInBackground) {
          Future<?> backgroundHandle = getBackgroundHandle();
          if (backgroundHandle != null) {
            backgroundHandle.cancel(true);
          }
        }
      }
}
