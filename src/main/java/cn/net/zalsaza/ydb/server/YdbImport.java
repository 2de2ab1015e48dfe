/*
 * Pulls batches of parsed records from an ImportReader and turns each record item into a
 * YdbInputDocument, which it writes to a writer session for that item's table and partition. Field
 * keys with @date, @base64, @combine or @jcombine in them are converted, or folded into JSON array
 * or object fields, and a fixed set of bookkeeping fields is added to every non-empty document.
 * There are two write paths: processItem writes straight away, while proceeAheadlog calls
 * writeAhead, keeps the document on the item and records the table/partition in needSync.
 * nextTuple later hands parses carrying the write-ahead flag to processItemAheadfinish, which
 * commits the saved document. commitAllDirectoryLog flushes every session named in needSync;
 * sessions are cached per instance under the key table, partition and readerIndex.
 */
package cn.net.zalsaza.ydb.server;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.handle.smallfile.SmallFile;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.ImportReader;
import cn.net.zalsaza.ydb.server.reader.ReaderPauseSignal;
import cn.net.zalsaza.ydb.server.reader.YdbParse;
import cn.net.zalsaza.ydb.server.reader.YdbParseItem;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.AsyncGet.SoftCachePool;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.DateFormatUtils.DateFormat;
import cn.net.zalsaza.ydb.utils.LogRate;
import cn.net.zalsaza.ydb.utils.LogRatePool;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.EntryConsumer;
import cn.net.valmedor.ObjectCache;
import cn.net.valmedor.PartitionPath;
import cn.net.valmedor.SchemaWriterSession;
import cn.net.valmedor.WorkerRegistry;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory.OPENTYPE;
import org.apache.solr.core.SolrCoreCacheDirectory.RequestSchema;
import org.apache.solr.schema.IndexSchema;

/**
 * Both public entry points, nextTuple and setYdbParse, are synchronized on the instance, so their
 * batches never interleave.
 */
public class YdbImport {
  static Logger LOG = Logger.getLogger("zalsaza.YdbImport");
  
  /**
   * Stays null when the ImportReader constructor throws IOException; every nextTuple call then
   * fails and falls into its 30 ms back-off.
   */
  private ImportReader reader = null;
 
  /**
   * Goes into the session cache key and the PartitionPath, and is written to each document as
   * taskid_lyn.
   */
  int readerIndex;
  int readerCount;
  /**
   * When true, combine array entries are written as "name@value"; when false, only the value is
   * written. The constructor overwrites the default from UniqConfig.
   */
  boolean fl_start = true;
  boolean emptyisNull = true;
  boolean hasinit = false;
  /**
   * Reads the config flags before building the reader, then passes this instance to ImportReader.
   * An IOException is reported and logged but not rethrown, so construction always returns.
   */
  public YdbImport(String mysql, ConfigKVget configGetter, int readerIndex, int readerCount) {
    this.readerIndex = readerIndex;
    this.readerCount = readerCount;
    if(!hasinit)
    {
      this.fl_start = UniqConfig.INSTANCE().combineFlStart();
      this.emptyisNull = UniqConfig.INSTANCE().EmptyIsNulll(); 
      hasinit = true;
    }
    try {
      reader = new ImportReader(mysql,configGetter, readerIndex, readerCount,this);
    } catch (IOException e) {
      HeartBeatRunTimeWarnExceptions.reportException("YdbImport",e);
      LOG.error("TTReader", e);
    }
  }


  /**
   * Each log category has its own limiter, shared by all instances because it is static; at the
   * catch sites allowlog gates exception reporting as well as logging.
   */
  private static LogRate LOGRATE_SLEEP = LogRatePool.get();

  private static LogRate LOGRATE_ERROR = LogRatePool.get();

  private static LogRate LOGRATE_PROCESS = LogRatePool.get();

  private static LogRate LOGRATE_PROCESS_ERROR = LogRatePool.get();

  /**
   * Per-instance cache of writer sessions used by getDirectory.
   */
  private SoftCachePool CACHESOFT = new SoftCachePool(2, 256, 60 * 60,
      "YdbImport_getDirectory");

  /**
   * Returns the cached session or loads one through AsyncGet; the loader opens the realtime core
   * for writing and supplies the schema lazily through CachePathResolver for this table and
   * partition.
   */
  public SchemaWriterSession getDirectory(final String tableName, final String partion) throws IOException {
    // The int is cast to Serializable so the mixed list has one element type; list equality lets
    // equal triples hit the same cache entry.
    List key = Arrays.asList(tableName, partion,(Serializable) readerIndex);

    SchemaWriterSession directory = (SchemaWriterSession) AsyncGet.async(CACHESOFT, key,
        new Callable<AsyncValue>() {
          @Override
          public AsyncValue call() 

          {
            final SchemaWriterSession d = SolrCoreCache.INSTANCE().getRealTime(
                PartitionPath.of(tableName, partion, readerIndex), new RequestSchema() {
                  @Override
                  public IndexSchema get() {
                    return IndexSchema.INSTANCE(CachePathResolver.resolve(
                        tableName, partion));
                  }
                }, OPENTYPE.forwrite);

            return new AsyncValue(d, 10 * 1000, 10 * 1000);
          }
        });

    // A session that reports needsReopen is evicted and the same loader runs again; the
    // replacement is returned without being checked a second time.
    if (directory.needsReopen()) {
      AsyncGet.remove(CACHESOFT, key);
      directory = (SchemaWriterSession) AsyncGet.async(CACHESOFT, key, new Callable<AsyncValue>() {
        @Override
        public AsyncValue call() 

        {
          final SchemaWriterSession d = SolrCoreCache.INSTANCE().getRealTime(
              PartitionPath.of(tableName, partion, readerIndex), new RequestSchema() {
                @Override
                public IndexSchema get() {
                  return IndexSchema.INSTANCE(CachePathResolver.resolve(
                      tableName, partion));
                }
              }, OPENTYPE.forwrite);

          return new AsyncValue(d, 10 * 1000, 10 * 1000);
        }
      });
    }
    
    return directory;
  }
  
  /**
   * Prints 100 sample ids so the seg_uuid format can be inspected.
   */
  public static void main(String[] arg)
  {
    for (int i = 0; i < 100; i++) {
      System.out.println(seg_uuid());
    }
  }
  
  /**
   * Starts at 0, so the first id carries counter 1; because it is atomic, concurrent callers
   * always get distinct values.
   */
  private static AtomicLong uuid_Index = new AtomicLong(0);
  /**
   * Builds "timestamp-counter-pid-totalWorkers-activeWorkers-ip". The timestamp only has
   * one-second resolution, so ids made within the same second and process differ only by the
   * counter; if the counter is at 4, the next id has "-5-" after the timestamp.
   */
  public static String seg_uuid()
  {
    return DateFormat.get_yyyyMMddHHmmss().format(new Date(MillisecondClock.CLOCK.now()))+"-"+uuid_Index.incrementAndGet()
        +"-"+Utils.getPid()+"-"+WorkerRegistry.getTotalWorkers()+"-"+WorkerRegistry.getActiveWorkers()+"-"+Utils.getDebugIp();
  }
  
  /**
   * Limits only the commit messages whose tag starts with "addlog".
   */
  private static LogRate LOGRATE_COMMIT = LogRatePool.get();
  
  /**
   * Walks needSync, appends "table,partition;" to the log buffer and flushes each session, then
   * calls SmallFile.sync. An IOException on one partition is reported and the walk goes on with
   * the rest.
   */
  public void commitAllDirectoryLog(final String tag)
  {
    final StringBuffer buffer = new StringBuffer();
    this.needSync.forEachEntry(new EntryConsumer<Table_Partion, Long>() {
      @Override
      public void each(Table_Partion key, Long value) 
      {
        try {
          buffer.append(key.tableName+","+key.partion).append(";");
          getDirectory(key.tableName, key.partion).flush();
        } catch (IOException e) {
          HeartBeatRunTimeWarnExceptions.reportException("commitAllDirectoryLog", e);
          LOG.error("commitAllDirectoryLog binlog "+key.tableName+","+key.partion, e);
        }
      }
    });
    SmallFile.sync();
    // Tags starting with "addlog" are rate-limited; any other tag is always logged.
    if(tag.startsWith("addlog"))
    {
      if(LOGRATE_COMMIT.allowlog())
      {
        LOG.info("commitAllDirectoryLog "+buffer.toString()+","+tag);
      }
    }
    else
    {
      LOG.info("commitAllDirectoryLog "+buffer.toString()+","+tag);
    }
    // Sent after all flushes and the sync, even if some flushes failed.
    ReaderPauseSignal.PauseSignal();
  }
  /**
   * Returns the largest writeAhead result across the items, or 0 for an invalid parse. The flag is
   * set on the parse before any item is written; items returning 5, 0 and 9 give 9.
   */
  public long proceeAheadlog(YdbParse parse) {
    long ret = 0l;
    if (!parse.isvalidate()) {
      return ret;
    }
    parse.setWriteAheadLog(true);
    // 发射数据
    YdbParseItem[] items = parse.getData();
    for (YdbParseItem item : items) {
      ret = Math.max(ret, this.processItemAheadLog(item));
    }
    return ret;
  }
  /**
   * Maps each table/partition touched by a write-ahead to the time it was last touched;
   * commitAllDirectoryLog reads it to choose which sessions to flush.
   */
  ObjectCache<Table_Partion, Long> needSync = new ObjectCache<Table_Partion, Long>(new TimerPools("processItemAheadLog"),300, null);
   
  /**
   * Writes one item as a write-ahead entry and returns what writeAhead reported, with any negative
   * value raised to 0. On any Throwable it returns 0 and setDoclog is not reached.
   */
  private long processItemAheadLog(YdbParseItem item) {
    long ret = 0l;
    try {
      String tab = item.getTableName();
      String partion = item.getPartion();
      // Recorded before the session is opened, so a partition stays scheduled for flushing even
      // when the write below fails.
      this.needSync.put(new Table_Partion(tab, partion), System.currentTimeMillis());
      SchemaWriterSession directory = getDirectory(tab, partion);
      final Map<String, String> doc = item.getDoc();
      int size = doc.size();
      // An empty doc writes nothing and returns 0, but the needSync entry above remains.
      if (size > 0) {
        YdbInputDocument document = new YdbInputDocument(size);
        HashMap<String, String> combine = new HashMap<String, String>();
        HashMap<String, String> jcombine = new HashMap<String, String>();
        
        // The first matching suffix wins, checked in this order: @jcombine, @combine, @date,
        // @base64. The field name is the text before the suffix, so "ts@date" becomes field "ts"
        // holding the normalized date. Keys without these suffixes are copied as they are.
        for (Map.Entry<String, String> e : doc.entrySet()) {
          String k = e.getKey();
          Object v = e.getValue();
          if(k.indexOf("@jcombine")>=0)
          {
            // The value lists source keys separated by commas; the name before the suffix becomes
            // the target field.
            jcombine.put(k.substring(0, k.indexOf("@jcombine")), String.valueOf(v));
          }
          else
          if(k.indexOf("@combine")>=0)
          {
            combine.put(k.substring(0, k.indexOf("@combine")), String.valueOf(v));
          }
          else
          if(k.indexOf("@date")>=0)
          {
            document.addField(k.substring(0,k.indexOf("@date")),DateFormatUtils.ensureTdate(String.valueOf(v)));
          }
          else
          if(k.indexOf("@base64")>=0)
          {
            document.addField(k.substring(0,k.indexOf("@base64")),SmallFile.writeBase64(String.valueOf(v)));
          }
          else          
          {
            document.addField(k,v);
          }   
        }
        // Each jcombine target becomes a JSON object string built from the listed keys' raw
        // values. "*" pulls in every key with no "@" that is not itself a jcombine target. For
        // example, {a:1, b:2, j@jcombine:"a,b"} adds field j as an object holding a and b.
        if(jcombine.size()>0)
        {
          for(Map.Entry<String, String> e:jcombine.entrySet())
          {
            String[] cks = e.getValue().split(",");
            JSONObject jb = new JSONObject();
            for(String k:cks)
            {
              if(k.equals("*"))
              {
                for(Map.Entry<String, String> ex:doc.entrySet())
                {
                  String kx = ex.getKey();{
                    if(kx.indexOf("@")<0&&!jcombine.containsKey(kx))
                    {
                      jb.put(kx, ex.getValue());
                    }
                  }
                }
              }
              else
              {
                jb.put(k, doc.get(k));
              }
            }
            document.addField(e.getKey(), jb.toString());
          }
        }
        // Each combine target becomes a JSON array string. With {a:1, b:2, c@combine:"a,b"}, c is
        // ["a@1","b@2"] when fl_start is true and ["1","2"] when false. A listed key missing from
        // doc gives "k@null" or "null".
        if(combine.size()>0)
        {
          for(Map.Entry<String, String> e:combine.entrySet())
          {
            String[] cks = e.getValue().split(",");
            JSONArray jb = new JSONArray();
            for(String k:cks)
            {
              if(k.equals("*"))
              {
                for(Map.Entry<String, String> ex:doc.entrySet())
                {
                  String kx = ex.getKey();{
                    if(kx.indexOf("@")<0&&!combine.containsKey(kx))
                    {
                      if(!fl_start)
                      {
                        jb.put(String.valueOf(String.valueOf(ex.getValue())));
                      }
                      else
                      {
                        jb.put(kx+"@"+String.valueOf(ex.getValue()));
                      }
                    }
                  }
                }
              }
              else
              {
                if(!fl_start)
                {
                  jb.put(String.valueOf(doc.get(k)));
                }
                else
                {
                  jb.put(k+"@"+String.valueOf(doc.get(k)));
                }
                
              }
            }
            document.addField(e.getKey(), jb.toString());
          }
        }
        
        // "add" is used only when no mdrillCmd field was supplied by the input.
        if(!document.containsKey("mdrillCmd"))
        {
          document.addField("mdrillCmd", "add");
        }
        // Bookkeeping fields are computed per document at write time. This path takes the time
        // from MillisecondClock, while processItem uses System.currentTimeMillis.
        document.addField("y_seg_uuid_sny", seg_uuid());
        document.addField("ydbtime_sny",  DateFormat.get_yyyyMMddHHmmss().format(new Date(MillisecondClock.CLOCK.now())));
        document.addField("localip_syn", Utils.getDebugIp());
        document.addField("localpid_syn", Utils.getPid()+"-"+WorkerRegistry.getTotalWorkers()+"-"+WorkerRegistry.getActiveWorkers());
        document.addField("workerindex_syn", WorkerRegistry.getActiveWorkers());
        document.addField("taskid_lyn", readerIndex);
        document.addField("taskcount_lyn", readerCount);
        document.addField("ydbsz_lyn",    item.getDatasize());
        ret = Math.max(ret,directory.writeAhead(document));
        // Saved only after writeAhead returns normally; processItemAheadfinish commits this exact
        // document later.
        item.setDoclog(document);
      }
    } catch (Throwable e) {
      if (LOGRATE_PROCESS_ERROR.allowlog()) {
        HeartBeatRunTimeWarnExceptions.reportException("processItem_error",e);
        LOG.error(
            "processItem error " + item.getDatasize() + ">>" + String.valueOf(item), e);
      }

    }
    return ret;
  }
  /**
   * Second half of the write-ahead path: commits the document that processItemAheadLog saved on
   * the item. When doclog is null, nothing is committed.
   */
  public void processItemAheadfinish(YdbParseItem item)
  {
    if (LOGRATE_PROCESS.allowlog()) {
      LOG.info("processItem size:" + item.getDatasize() + ">>" + StringUtils.cutForLog(String.valueOf(item)));
    }
    try {
      SchemaWriterSession directory = getDirectory(item.getTableName(), item.getPartion());
      YdbInputDocument doclog = item.getDoclog();
      if(doclog!=null)
      {
        directory.commitLog(doclog);
      }
    } catch (Throwable e) {
      if (LOGRATE_PROCESS_ERROR.allowlog()) {
        HeartBeatRunTimeWarnExceptions.reportException("processItem_error",e);
        LOG.error(
            "processItem error " + item.getDatasize() + ">>" + String.valueOf(item), e);
      }

    }
  }
  /**
   * Direct write path. The session is looked up before the doc size is checked, so even an empty
   * item opens it; needSync is left untouched.
   */
  public void processItem(YdbParseItem item) {
    if (LOGRATE_PROCESS.allowlog()) {
      LOG.info("processItem size:" + item.getDatasize() + ">>" + StringUtils.cutForLog(String.valueOf(item)));
    }
    try {
      SchemaWriterSession directory = getDirectory(item.getTableName(), item.getPartion());
      final Map<String, String> doc = item.getDoc();
      int size = doc.size();
      if (size > 0) {
        YdbInputDocument document = new YdbInputDocument(size);
        HashMap<String, String> combine = new HashMap<String, String>();
        HashMap<String, String> jcombine = new HashMap<String, String>();
        
        // Same key rules as in processItemAheadLog; a change to them must be made in both methods
        // for the two paths to produce the same documents.
        for (Map.Entry<String, String> e : doc.entrySet()) {
          String k = e.getKey();
          Object v = e.getValue();
          if(k.indexOf("@jcombine")>=0)
          {
            jcombine.put(k.substring(0, k.indexOf("@jcombine")), String.valueOf(v));
          }
          else
          if(k.indexOf("@combine")>=0)
          {
            combine.put(k.substring(0, k.indexOf("@combine")), String.valueOf(v));
          }
          else
          if(k.indexOf("@date")>=0)
          {
            document.addField(k.substring(0,k.indexOf("@date")),DateFormatUtils.ensureTdate(String.valueOf(v)));
          }
          else
          if(k.indexOf("@base64")>=0)
          {
            document.addField(k.substring(0,k.indexOf("@base64")),SmallFile.writeBase64(String.valueOf(v)));
          }
          else          
          {
            document.addField(k,v);
          }   
        }
        if(jcombine.size()>0)
        {
          for(Map.Entry<String, String> e:jcombine.entrySet())
          {
            String[] cks = e.getValue().split(",");
            JSONObject jb = new JSONObject();
            for(String k:cks)
            {
              if(k.equals("*"))
              {
                for(Map.Entry<String, String> ex:doc.entrySet())
                {
                  String kx = ex.getKey();{
                    if(kx.indexOf("@")<0&&!jcombine.containsKey(kx))
                    {
                      jb.put(kx, ex.getValue());
                    }
                  }
                }
              }
              else
              {
                jb.put(k, doc.get(k));
              }
            }
            document.addField(e.getKey(), jb.toString());
          }
        }
        if(combine.size()>0)
        {
          for(Map.Entry<String, String> e:combine.entrySet())
          {
            String[] cks = e.getValue().split(",");
            JSONArray jb = new JSONArray();
            for(String k:cks)
            {
              if(k.equals("*"))
              {
                for(Map.Entry<String, String> ex:doc.entrySet())
                {
                  String kx = ex.getKey();{
                    if(kx.indexOf("@")<0&&!combine.containsKey(kx))
                    {
                      if(!fl_start)
                      {
                        jb.put(String.valueOf(ex.getValue()));
                      }
                      else
                      {
                        jb.put(kx+"@"+String.valueOf(ex.getValue()));
                      }
                    }
                  }
                }
              }
              else
              {
                if(!fl_start)
                {
                  jb.put(String.valueOf(doc.get(k)));
                }
                else
                {
                  jb.put(k+"@"+String.valueOf(doc.get(k)));
                }
              }
            }
            document.addField(e.getKey(), jb.toString());
          }
        }
        if(!document.containsKey("mdrillCmd"))
        {
          document.addField("mdrillCmd", "add");
        }
        document.addField("y_seg_uuid_sny", seg_uuid());
        // Uses System.currentTimeMillis, unlike the write-ahead path, which reads
        // MillisecondClock.
        document.addField("ydbtime_sny",  DateFormat.get_yyyyMMddHHmmss().format(new Date(System.currentTimeMillis())));
        document.addField("localip_syn", Utils.getDebugIp());
        document.addField("localpid_syn", Utils.getPid()+"-"+WorkerRegistry.getTotalWorkers()+"-"+WorkerRegistry.getActiveWorkers());
        document.addField("workerindex_syn", WorkerRegistry.getActiveWorkers());
        document.addField("taskid_lyn", readerIndex);
        document.addField("taskcount_lyn", readerCount);
        document.addField("ydbsz_lyn",    item.getDatasize());
        // Written directly, with no doclog kept and no later commitLog step.
        directory.write(document);
      }
    } catch (Throwable e) {
      if (LOGRATE_PROCESS_ERROR.allowlog()) {
        HeartBeatRunTimeWarnExceptions.reportException("processItem_error",e);
        LOG.error(
            "processItem error " + item.getDatasize() + ">>" + String.valueOf(item), e);
      }

    }
  }

  /**
   * A null or invalid parse is ignored. processItem already swallows per-item errors, so this
   * catch only covers failures outside the item writes.
   */
  public synchronized void setYdbParse(YdbParse msg) {
    try {
      if(msg==null||!msg.isvalidate())
      {
        return;
      }
      YdbParseItem[] items = msg.getData();
      for (YdbParseItem item : items) {
        this.processItem(item);
      }
    } catch (Throwable e) {
      if (LOGRATE_ERROR.allowlog()) {
        HeartBeatRunTimeWarnExceptions.reportException("processItem_error",e);
        LOG.info("nextTuple setYdbParse", e);
      }
    }
  }
 
  /**
   * One poll cycle: an empty or null batch sleeps 10 ms and returns. Parses with the write-ahead
   * flag only commit their saved documents; others are built and written. The lock is held while
   * sleeping, so setYdbParse waits.
   */
  public synchronized void nextTuple() {
    try {
      List<YdbParse> msgs = this.reader.read();
      if (msgs == null || msgs.size() == 0) {
        sleep(10);
        if (LOGRATE_SLEEP.allowlog()) {
          LOG.debug("no input data so sleep");
        }
        return;
      }
      // Invalid parses are skipped one by one; the rest of the batch is still processed.
      for (YdbParse msg : msgs) {
        if (!msg.isvalidate()) {
          continue;
        }
        if (msg.isWriteAheadLog()) 
        {
          YdbParseItem[] items = msg.getData();
          for (YdbParseItem item : items) {
            this.processItemAheadfinish(item);
          }
        }
        else
        {
          // 发射数据
          YdbParseItem[] items = msg.getData();
          for (YdbParseItem item : items) {
            this.processItem(item);
          }
        }
      }
    } catch (Throwable e) {
      // The back-off happens before the rate check, so it applies even when the log line is
      // suppressed.
      sleep(30);

      if (LOGRATE_ERROR.allowlog()) {
        HeartBeatRunTimeWarnExceptions.reportException("nextTuple_error",e);
        LOG.info("nextTuple sleep", e);
      }
    }
  }

  /**
   * An interrupt just ends the pause early; the exception is discarded and the caller carries on.
   */
  private void sleep(int i) {
    try {
      Thread.sleep(i);
    } catch (InterruptedException e) {

    }
  }
}
