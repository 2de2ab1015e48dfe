/*
 * Finds broadcast blocks in a SQL text, marked by configured begin and end strings. Each block has
 * a header of the form name[:limit[:mode]] and an inner query. Blocks are handled in order: the
 * query is rewritten and run through Hive, the rows become a SeriesData offered to broadQueue, and
 * the name is mapped to the series id or an overflow marker. Each block is cut out of the SQL, and
 * every mapped name in the rest of the text is then replaced. Because the map grows as blocks are
 * handled, a later block may refer to an earlier name.
 */
package cn.net.zalsaza.ydb.handle.adapter;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.valmedor.ConfigInitializer;
import cn.net.valmedor.HiveParentSqlParser;
import cn.net.valmedor.SeriesIdParser;
import cn.net.valmedor.SeriesData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.expressions.Attribute;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.types.BooleanType;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.sql.types.StringType;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public class BrocastInParser {
  private static Logger LOG = Logger.getLogger("zalsaza." + BrocastInParser.class.getSimpleName());

  /**
   * Shows replaceMap turning a broadcast key reference inside a like condition into the mapped
   * value.
   */
  public static void main(String[] args) {
    HashMap<String, String> hashMap = new HashMap<>();
    hashMap.put("0000000001", "test124");
    final String tt=replaceMap("ydb_raw_query_s like 'YBroadCastQuery@term@nickname@0@{YBroadCastId:0000000001}'", hashMap);
    System.out.println(tt);
  }

  /**
   * Each map key is turned into a search pattern by UniqConfig.YbroadCastKey, and every match is
   * replaced with the mapped value.
   */
  public static String replaceMap(String input, HashMap<String, String> hashMap) {
    Set<Map.Entry<String, String>> entries = hashMap.entrySet();
    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> next = iterator.next();
      String key = next.getKey();
      String value = next.getValue();
      input = input.replaceAll(UniqConfig.INSTANCE().YbroadCastKey(key), value);
    }
    return input;
  }

  /**
   * 广播表
   *
   * @param broadQueue
   * @param hive
   * @param sql
   */
  @SneakyThrows
  public static  String brocastIn(LinkedBlockingQueue<SeriesData> broadQueue, HiveContext hive, String sql) {
    String broadCastBegin = UniqConfig.INSTANCE().YBrocastInBegin();
    String broadCastEnd = UniqConfig.INSTANCE().YBrocastInEnd();
    HashMap<String, String> hashMap = new HashMap<>();
    // Group 1 is the header up to the first "@". Group 2 is a body that must not contain the
    // YBrocastInNot text, followed by the end marker. DOTALL lets a body span lines, and the
    // markers match in any case.
    final String patternStr = broadCastBegin + "([^@]+)@(((?!(" + UniqConfig.INSTANCE().YBrocastInNot() + ")).)*)" + broadCastEnd;
    StringBuffer txtsql_sb = new StringBuffer();
    Matcher m = Pattern.compile(patternStr, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(sql);
    int maxlimit_default = UniqConfig.INSTANCE().BroadCastConditionBatchMaxmaxrecords();
    int maxlimit_cfg = UniqConfig.INSTANCE().BroadCastConditionBatchMaxmaxrecordsLimit();
    while (m.find()) {
      String logicName = m.group(1);
      // The header "ids:500:over_rand" gives the name "ids", a limit of 500 and the mode
      // over_rand. A limit that is not a number throws NumberFormatException, and an unknown mode
      // keeps over_error.
      String[] names = logicName.split(":");
      String arrayVar = names[0].trim();
      int matchLimit = maxlimit_default;
      String matchtype = "over_error";//over_error,over_rand,over_all
      if (names.length > 1) {
        String limitStr = names[1];
        matchLimit = Integer.parseInt(limitStr);
      }


      if (names.length > 2) {
        String matchstr = names[2];
        if (matchstr.equals("over_error")) matchtype = "over_error";
        if (matchstr.equals("over_rand")) matchtype = "over_rand";
        if (matchstr.equals("over_all")) matchtype = "over_all";
      }

      String logic = m.group(2);
      String expression = logic;
      // Names from earlier blocks are replaced in this body before it is rewritten and run.
      expression = replaceMap(expression, hashMap);
      String sqlexpression = ConfigInitializer.normalize(expression);
      String originSql = HiveParentSqlParser.rewriteSql(sqlexpression,false);
      String tablename = "broad_cast_tmp_table";
      String select = SqlAdapter.parser(originSql);
      // Above the configured cap the query is not sampled; it is only cut at matchLimit + 1024
      // rows, as many as execHive reads.
      if (matchLimit <= maxlimit_cfg && matchtype.equals("over_rand")) {
          select = "select * from (" + select + ") " + tablename + "_" + arrayVar + "_" + matchtype.trim()
              + " order by rand() limit " + matchLimit + " ";
      } else {
          // over_error and over_all, and any mode above the cap. Fetching more than matchLimit rows
          // is what lets the size checks below detect overflow.
          select = "select * from (" + select + ") " + tablename + "_" + arrayVar + "_" + matchtype.trim()
              + "  limit " + (matchLimit + 1024) + " ";
      }

      //over_error,over_rand,over_all
      ArrayList<Object[]> list = execHive(hive, select, matchLimit + 1024);
      // With limit 100, over_error throws when 150 rows come back. over_all instead maps the name
      // to "over_all" and queues no series. over_rand is never treated as overflow.
      boolean isOverError = false;
      String overErrorRep = "over_all";
      if (matchtype.equals("over_error")) {
        if (list.size() > matchLimit) {
          overErrorRep = "over_error";
          isOverError = true;
          IOException ex = new IOException("broadcast exception list.size()>matchLimit " + list.size() + "," + matchLimit + ",sql=" + select);
          String logName = ",matchtype:" + matchtype + ",matchLimit:" + matchLimit + ",maxlimit_default:" + maxlimit_cfg + ",size:" + list.size();
          String txtZip = Utils.cutForLog(list);
          LOG.error("brocastIn " + Arrays.toString(names) + logName + ",sql:" + String.valueOf(select).replaceAll("[\r]", "").replaceAll("[\n]", "") + ",encode:" + txtZip, ex);
          throw ex;
        }
      } else if (matchtype.equals("over_all")) {
        if (list.size() > matchLimit) {
          isOverError = true;
          overErrorRep = "over_all";
        }
      }

      // When there is no overflow, the name maps to "seri:" plus the id of the queued series.
      if (!isOverError) {
        SeriesData seriesData = SeriesIdParser.buildSeries(sqlexpression, list);
        overErrorRep = "seri:" + seriesData.seriesId;
        broadQueue.offer(seriesData);
      }
      String logName = ",matchtype:" + matchtype + ",matchLimit:" + matchLimit + ",maxlimit_default:" + maxlimit_cfg + ",size:" + list.size();
      String txtZip = Utils.cutForLog(list);
      LOG.info("brocastIn " + Arrays.toString(names) + "," +
          "broadList:" + broadQueue.size() + logName + ",sql:" + String.valueOf(select).replaceAll("[\r]", "").replaceAll("[\n]", "") + ",encode:" + txtZip);
      hashMap.put(arrayVar, overErrorRep);
      // An empty replacement removes the block text from the output. appendTail then adds the text
      // after the last block.
      m.appendReplacement(txtsql_sb, "");
    }
    m.appendTail(txtsql_sb);
    // This pass replaces every collected name anywhere in the remaining SQL.
    String newquery = replaceMap(txtsql_sb.toString(), hashMap);
    return newquery;
  }

  /**
   * Does the same setup as execHive but returns the DataFrame without collecting any rows.
   */
  public static DataFrame execSpark(HiveContext sqlContext, String select) {
    sqlContext.setConf("ydb.adapter.sql", select);
    String groupId = UUID.randomUUID().toString();
    sqlContext.sparkContext().setJobGroup(groupId, select, false);
    return sqlContext.sql(select);
  }

  public static ArrayList<Object[]> execHive(HiveContext sqlContext, String select, int maxRowSize) {
    ArrayList<Object[]> rsList = new ArrayList<>();
    // The conf entry records the SQL. The random job group labels the job with the SQL, and the
    // false flag means a cancel does not interrupt running tasks.
    sqlContext.setConf("ydb.adapter.sql", select);
    String groupId = UUID.randomUUID().toString();
    sqlContext.sparkContext().setJobGroup(groupId, select, false);
    DataFrame dataFrame = sqlContext.sql(select);


    Iterator<Row> phoiter = null;
    // Incremental collect pulls rows one partition at a time. Otherwise every row is collected to
    // the driver first, so maxRowSize limits only how many rows are copied, not how many are
    // fetched.
    final String getinc = sqlContext.getConf("spark.sql.thriftServer.incrementalCollect", "false");
    if (getinc.equals("true")) {
      phoiter = scala.collection.JavaConversions.asJavaIterator(dataFrame.rdd().toLocalIterator());
    } else {
      java.util.List<org.apache.spark.sql.Row> rows = Arrays.asList(dataFrame.collect());
      phoiter = rows.iterator();
    }

    // An empty result returns before the schema is read.
    if (!phoiter.hasNext()) return rsList;
    ArrayList<DataType> dataType = new ArrayList<DataType>();
    // Column types come from the analyzed plan in output order, so position m in a row matches
    // dataType.get(m).
    Seq<org.apache.spark.sql.catalyst.expressions.Attribute> outsx = dataFrame.queryExecution().analyzed().output();
    final List<Attribute> at = scala.collection.JavaConversions.asJavaList(outsx);
    for (org.apache.spark.sql.catalyst.expressions.Attribute cur : at) {
      dataType.add(cur.dataType());
    }
    // Copies at most maxRowSize rows and stops early when the iterator runs out.
    for (int i = 0; i < maxRowSize; i++) {
      if (phoiter.hasNext()) {
        Row r = phoiter.next();
        Object[] values = new Object[r.length()];
        for (int m = 0; m < r.length(); m++) {
          // Null cells stay null, so the typed getters are never called on them.
          if (r.isNullAt(m)) {
            values[m] = null;
          } else {
            final Object curval = addNonNullColumnValue_rawspark(dataType, r, m);
            values[m] = curval;
          }
        }
        rsList.add(values);
      } else {
        break;
      }
    }
    return rsList;
  }


  /**
   * Reads a cell through the getter that matches its Spark type. Any type not listed, such as
   * dates, timestamps, binary or nested types, returns null.
   */
  public static final Object addNonNullColumnValue_rawspark(final ArrayList<DataType> dataType, final Row r, final int offset) {

    final DataType columnType = dataType.get(offset);
    if (columnType instanceof StringType) return r.getString(offset);
    if (columnType instanceof IntegerType) return r.getInt(offset);
    if (columnType instanceof BooleanType) return r.getBoolean(offset);
    if (columnType instanceof DoubleType) return r.getDouble(offset);
    if (columnType instanceof FloatType) return r.getFloat(offset);
    if (columnType instanceof DecimalType) return r.getDecimal(offset);
    if (columnType instanceof LongType) return r.getLong(offset);
    if (columnType instanceof ByteType) return r.getByte(offset);
    if (columnType instanceof ShortType) return r.getShort(offset);
    return null;
  }


}
