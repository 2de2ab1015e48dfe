/*
 * Handles worker requests. handleRequest deserializes the request bytes into a map and wraps it as
 * Solr params. It then routes the request by which params are present: shard merge, async listing
 * or join pre-index, or else by method and stage to the select, group-by, socket, SQL command or
 * reader-pause handlers. Each branch stores its result under "data", and the response map is
 * serialized and returned. prepareRequest instead rewrites params in place and sets the
 * BlockStatsUtil query mode before ShardRequestPreparer runs.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.YdbUniqPartions;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerRequestHandler {

  public static Logger logger = LoggerFactory.getLogger("zalsaza.WorkerRequestHandle");

  /**
   * Expands a socket SQL string into params, makes the null marker explicit, resolves partition
   * overrides and picks a local query mode. The mode is set on BlockStatsUtil rather than
   * returned, so it must be set before prepare is called.
   */
  public static void prepareRequest(ModifiableSolrParams params, RequestContext requestContext,
      IndexSchema schema) {
    String socket_sql = params.get("export.socket.sql");
    if (socket_sql != null) {
      long globalId = params.getLong(SqlParser.globalIdConfKey, 0L);
      SqlParser sp = new SqlParser(true);
      sp.parseSql(socket_sql, globalId);
      params.add(sp.toSolrParams());
    }
    String nullStr = params.get("ydb.request.nullstr", "null");
    params.set("ydb.request.nullstr", nullStr);
    String[] tr = params.getParams("ydb.partions.overwirte");
    // Only a non-empty override list replaces ydb.partions; otherwise any partitions already in
    // params stay.
    if (tr != null && tr.length > 0) {
      String[] partions = YdbUniqPartions.getPartions(tr);
      params.set("ydb.partions", partions);
    }
    String[] facetcrossflStrings = params.getParams("facet.cross.fl");
    // Any facet.cross.fl value selects group-by mode; without one the request is treated as a
    // top-N select.
    if (facetcrossflStrings != null && facetcrossflStrings.length > 0) {
      BlockStatsUtil.setMode(QueryMode.groupbylocal);
    } else {
      BlockStatsUtil.setMode(QueryMode.selectTonNlocal);
    }
    ShardRequestPreparer.prepare(requestContext, params, schema);
  }

  /**
   * Returns the serialized response map, holding networkcode, code and errormsg, plus data when a
   * branch produced one. dis and dos are passed only to the socket handlers.
   */
  @SuppressWarnings("unchecked")
  public static byte[] handleRequest(DataInputStream dis, DataOutputStream dos, byte[] bt) {
    String method = "";
    String stage = "";
    byte[] ret = null;
    long starttime = System.currentTimeMillis();
    Map rawMap = (Map) Utils.deserialize(bt);
    Map respMap = new HashMap<String, Object>();
    // AtomicReferences let mergeWorkerResults set these codes for reading after the call; "0"
    // means no error.
    AtomicReference<String> networCode = new AtomicReference<String>("0");
    AtomicReference<String> shardMergerCode = new AtomicReference<String>("0");
    int localErrorCode = 0;
    ArrayList<String> errorMsg = new ArrayList<String>();
    ModifiableSolrParams params = new ModifiableSolrParams(rawMap);
    if (logger.isDebugEnabled()) {
      logger.debug(" worker request handle " + params.toString());
    }

    // The branches are checked in this order, so a request carrying ydb.http.merger is merged even
    // if async.get or join.pre.index is also set.
    String mergerstr = params.get("ydb.http.merger");
    String asyncGet = params.get("async.get");
    String joinPreIndexGet = params.get("join.pre.index");
    if (mergerstr != null) {
        try {
        ShardRequester shardR = new ShardRequester();
        Object m = shardR.mergeWorkerResults(networCode, shardMergerCode, params);
        respMap.put("data", m);
      } catch (Throwable e) {
        networCode.set("worker_shard_merger");
          logger.error("WorkerMerger exception", e);
          localErrorCode = 1;
          errorMsg.add(String.valueOf(e.getMessage()));
      }
    } else if (asyncGet != null) {
      // No try block covers this branch, so a value that does not parse as a long throws
      // NumberFormatException out of handleRequest.
      long asId = Long.parseLong(asyncGet);
      // id 0 lists every async request, otherwise the records of that request
      if (asId == 0L) {
        respMap.put("data", AsyncRequestExecutor.getAllRequests());
      } else {
        respMap.put("data", AsyncRequestExecutor.getRequestRecords(asId));
      }
    } else if (joinPreIndexGet != null) {
      try {
        Object rObject = JoinPreIndexHandler.handle(params);
        respMap.put("data", rObject);
      } catch (Exception e) {
        logger.error("handler exception", e);
        localErrorCode = 1;
        errorMsg.add(String.valueOf(e.getMessage()));
      }
    } else {
      // Both default to "undefine", which matches no branch; unless export.path is socket, such a
      // request gets code 0 and no data.
      method = params.get("method", "undefine");
      stage = params.get("stage", "undefine");
      String exportPath = params.get("export.path");
      try {
        if (method.equals("hb")) {
          respMap.put("data", params.get("hbkey"));
          logger.info("receive work hb " + String.valueOf(params));
        } else if (exportPath != null && exportPath.equals("socket")) {
          String socket_sql = params.get("export.socket.sql");
          if (socket_sql != null) {
            long globalId = params.getLong(SqlParser.globalIdConfKey, 0L);
            SqlParser sp = new SqlParser(true);
            sp.parseSql(socket_sql, globalId);
            params.add(sp.toSolrParams());
          }
          String nullStr = params.get("ydb.request.nullstr", "null");
          params.set("ydb.request.nullstr", nullStr);
          String[] tr = params.getParams("ydb.partions.overwirte");
          if (tr != null && tr.length > 0) {
            String[] partions = YdbUniqPartions.getPartions(tr);
            params.set("ydb.partions", partions);
          }
          String[] facetcrossflStrings = params.getParams("facet.cross.fl");
          if (facetcrossflStrings != null && facetcrossflStrings.length > 0) {
            BlockStatsUtil.setMode(QueryMode.groupbySocket);
          } else {
            BlockStatsUtil.setMode(QueryMode.selectTonNSocket);
          }
          String socketSchemaInfo = params.get("export.schema.info");
          // Without export.schema.info the stream serves a select; with it the export handler
          // runs.
          if (socketSchemaInfo == null) {
            respMap.put("data", SocketSelectHandler.handle(dis, dos, null, params));
          } else {
            respMap.put("data", SocketExportHandler.handle(dis, dos, params));
          }
        } else if (method.equals("select")) {
          BlockStatsUtil.setMode(QueryMode.selectTonNSocket);
          // With an export path, stage1 goes through the socket select handler with null streams
          // instead of SelectHandler.
          if (stage.equals("stage1")) {
            if (exportPath == null) {
              respMap.put("data", SelectHandler.handle(params));
            } else {
              String nullStr = params.get("ydb.request.nullstr", "null");
              params.set("ydb.request.nullstr", nullStr);
              respMap.put("data", SocketSelectHandler.handle(null, null, null, params));
            }
          }
          // Any stage other than stage1 or stage2 leaves data unset.
          if (stage.equals("stage2")) {
            respMap.put("data", SelectHandler.handleStage2(params));
          }
        } else if (method.equals("groupby")) {
          // SQL commands and reader pauses are checked before any stage, so they ignore stage.
          if (params.getBool("ydb.sql.command", false)) {
            respMap.put("data", SqlCommandHandler.handle(params));
          } else if (params.getBool("ydb.reader.pause", false)) {
            // "pause kafka N" (PauseKafkaParser)
            respMap.put("data", cn.net.zalsaza.ydb.server.reader.ImportReader.pauseKafka(params.getLong("ydb.reader.pause.secs", 0L)));
          } else {
            BlockStatsUtil.setMode(QueryMode.groupbySocket);
            if (stage.equals("stage1")) {
              respMap.put("data", GroupbyTopNShardQuery.groupbyTopNStage1(params));
            }
            if (stage.equals("stage2")) {
              respMap.put("data", GroupbyTopNShardQuery.groupbyTopNStage2(params));
            }
          }
        }
      } catch (Throwable e) {
        // Errors are recorded here, so a serialized error response is still returned.
        logger.error("handler exception", e);
        localErrorCode = 1;
        errorMsg.add(String.valueOf(e.getMessage()));
      }
    }

    // A local error takes precedence. Example: shardMergerCode "3" with no local error yields the
    // parsed merger code, while a caught exception keeps code 1.
    if (localErrorCode == 0 && !"0".equals(shardMergerCode.get())) {
      localErrorCode = Utils.parseInt(shardMergerCode.get());
    }
    respMap.put("networkcode", networCode.get());
    respMap.put("code", localErrorCode);
    respMap.put("errormsg", errorMsg);

    if (logger.isDebugEnabled()) {
      logger.debug("worker send to manager, result: " + StringUtils.cutForLog1024(new JSONObject(respMap).toString()));
      logger.debug(
          "timetaken:"
              + (System.currentTimeMillis() - starttime)
              + ","
              + stage
              + ","
              + method
              + ","
              + params.toString());
    }
    // The timer restarts so the next debug line measures serialization alone.
    starttime = System.currentTimeMillis();
    ret = Utils.serialize(respMap);
    if (logger.isDebugEnabled()) {
      logger.debug(
          "timetakenser "
              + (ret == null ? null : ret.length)
              + " "
              + (System.currentTimeMillis() - starttime)
              + ","
              + stage
              + ","
              + method
              + ","
              + params.toString()
              + "");
    }
    return ret;
  }


}
