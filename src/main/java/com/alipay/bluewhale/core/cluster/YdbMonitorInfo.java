/*
 * Holds a serializable snapshot of one process's state, taken when the object is built: network
 * identity, heartbeat and start times, task list, cache and index-reader counters, OS resource
 * figures, memory text, pid, Kafka status and runtime exception reports. Most fields are filled by
 * their initializers, which run in textual order before the constructor body, wherever they sit in
 * the class. The constructor then sets identity fields, rebuilds memInfo and logs a key-value
 * summary. The render methods lay the stored values out as plain text, HTML or JSON, passing raw
 * arrays through static describe/print helpers.
 */
package com.alipay.bluewhale.core.cluster;

import cn.net.zalsaza.ydb.core.util.OSUtils;
import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeExceptions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnInfo;
import cn.net.zalsaza.ydb.json.JSONObject;
import cn.net.zalsaza.ydb.server.reader.kafka.KafkaMonitor;
import cn.net.zalsaza.ydb.utils.LocalFileSystem;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.valmedor.SqlStatLogger;
import cn.net.valmedor.DocValues2;
import cn.net.valmedor.GroupByTopN;
import cn.net.valmedor.ExportSender;
import cn.net.valmedor.BlockStatsUtil;
import cn.net.valmedor.ConcurrentBlockCache;
import cn.net.valmedor.BlockFileSource;
import cn.net.valmedor.SeriesIdParser;
import cn.net.valmedor.IndexSearcherRef;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.solr.core.SolrCoreCache;
import org.apache.solr.core.SolrCoreCacheDirectory;
import org.apache.solr.request.mdrill.MdrillUtils;

public class YdbMonitorInfo implements Serializable{
    public String localip;
    public Integer port;
    /**
     * Heartbeat time, read from MillisecondClock when the constructor runs; startTimes is whatever
     * lastStartTime the caller passes.
     */
    public Long times;
    public Long startTimes;
    public String hostname;
    /**
     * execId and indexId are final, so the constructor must assign them exactly once; renderers
     * print them as "execId@indexId".
     */
    public final Integer execId;
    final public Integer indexId;
    public LinkedHashMap<String,List<Long>> blockHitInfo= BlockStatsUtil.createHitInfo();
    
    /**
     * readerInfo and readerLru are captured together and always rendered as a pair through
     * IndexSearcherRef.describe.
     */
    public int[] readerInfo=IndexSearcherRef.createStat();
    public String readerLru=IndexSearcherRef.getLru();
    /**
     * autocloseInfo is formatted by SolrCoreCache.PrintStat and dirInfo by
     * SolrCoreCacheDirectory.printStat, in every detailed and JSON view.
     */
    public int[] autocloseInfo=SolrCoreCache.INSTANCE().getStat();
    public int[] dirInfo=SolrCoreCache.INSTANCE().getStatCache();
    /**
     * Renderers read this array by position: 0 is shown as blockfile, 1 as crc, 2 as hdfsfile, 3
     * as reader select, 4 as reader groupby and 5 as fq. Reordering or inserting entries shifts
     * every label.
     */
    public int[] stat={ 
		    		ConcurrentBlockCache.size(),  
		    		MdrillUtils.CRC_CACHE_SIZEMap().size(),
		    		BlockFileSource.getSize(),
		    		ExportSender.getExportCount(),
		    		GroupByTopN.getCacheSize(),
		    		ParamsUitls.FqCacheSize()
		    		};
    /**
     * systemResource and docvalues appear both formatted (OSUtils.PrintStat, DocValues2.describe)
     * and raw in the JSON output.
     */
    public long[] systemResource=OSUtils.getStat();
    public int[] docvalues=DocValues2.getCacheSizes();
    /**
     * Replaced by the constructor with the caller's list itself, so later changes to that list
     * show up here.
     */
    public ArrayList<Integer> tasklist=new ArrayList<Integer>();
    
    
	@Override
	public String toString() {
		String s1=Utils.toReadableTime(times);
		String s2=Utils.toReadableTime(startTimes);
		// Short plain form: no logdir, statistics, exception or report text.
		return    "IP:"+localip+", ydb端口"+port+", 心跳"+s1+", 启动"+s2+", 域名"+hostname+", task列表:"+tasklist+",execid:"+this.execId+"@"+this.indexId +this.getKafkaInfo(true)+" <br>内存信息:"+memInfo+", pid:"+processId;
	}
	
	/**
	 * Yields an empty string when kafkaInfo is null or empty, so callers can append it
	 * unconditionally; otherwise it prefixes "<br>" so the Kafka text starts a new HTML line.
	 */
	public String getKafkaInfo(boolean all)
	{
		if(kafkaInfo==null || kafkaInfo.isEmpty())
		{
			return ""; 
		}
		
		return "<br>" + kafkaInfo;  
	}
	
	public String toLinkString(String url)
	{
		String s1=Utils.toReadableTime(times);
		String s2=Utils.toReadableTime(startTimes);
		return  new StringBuilder( " IP:<a href='"+url+"?indexof=")
							.append(localip).append("'>")
							.append(localip)
							.append("</a>")
						    .append( ", ydb端口: <a href='"+url+"?indexof=")
						    .append( port).append("'>").append(port)
						    .append("</a> , 心跳")
						    .append(s1).append( ", 启动")
						    .append(s2).append( ", 域名")
						    .append(hostname) .append( ", task列表:")
						    .append(tasklist)
						    .append(",execid:")
						    .append(this.execId).append("@").append(indexId) 
						    .append(this.getKafkaInfo(true))
							.append( "  <br>内存信息:")
						    .append(memInfo).append( ", pid:")
						    .append("<a href='"+url+"?indexof=").append(processId).append("'>")
						    .append(processId).append( "</a>")
						    .append("")
						    .append(this.exception)
						    .toString();
	}

	
	/**
	 * Extends the linked summary with logdir, resource, index-open and cache counts, block-hit
	 * statistics, and both the quick exception text and the full report.
	 */
	public String toDetailString(String url)
	{
		String s1=Utils.toReadableTime(times);
		String s2=Utils.toReadableTime(startTimes);
		return  new StringBuilder("IP:<a href='"+url+"?indexof=")
							.append(localip).append("'>")
							.append(localip)
							.append("</a>")
						    .append( ", ydb端口: <a href='"+url+"?indexof=")
						    .append( port).append("'>").append(port)
						    .append("</a> , 心跳")
						    .append(s1).append( ", 启动")
						    .append(s2).append( ", 域名")
						    .append(hostname) .append( ", task列表:")
						    .append(tasklist)
						    .append(",execid:")
						    .append(this.execId).append("@").append(indexId) 
						    
						    
						    
						    .append("<br> logdir:")
						    .append(this.logdir)
						    .append(this.getKafkaInfo(false))
							.append( "<br>内存信息:")
						    .append(memInfo).append( ", pid:")
						    .append("<a href='"+url+"?indexof=").append(processId).append("'>")
						    .append(processId).append( "</a>")
							
							
							
							.append( "<br>资源打开情况：<br>hdfsfile:[").append(stat[2])
							.append( "],docvalues:[").append(DocValues2.describe(this.docvalues)).append(",<br>系统资源:").append(OSUtils.PrintStat(this.systemResource))
							
							.append( "")
							.append( "<br>索引打开情况：<br>reader:[").append(IndexSearcherRef.describe(readerInfo,this.readerLru)).append("],searcher:[").append(SolrCoreCache.PrintStat(this.autocloseInfo)).append("],shard:[")
							.append(SolrCoreCacheDirectory.printStat(this.dirInfo)).append("]")
							.append( "<br>缓存Cache占用情况：<br>blockfile:[").append(stat[0]).append( "],fq:[").append(stat[5])
							.append( "],reader:[groupby:").append(stat[4]).append(",select:").append(stat[3])
							.append( "],crc:[")
							.append(stat[1]).append( "]")
							
							.append( "<br>其他统计：<br>")
							.append(BlockStatsUtil.describe(this.blockHitInfo))
							.append( "")  
						    .append( this.exception)
						    .append( "")
						    .append( this.report)
						    .toString();
	}
	
	/**
	 * Puts readable strings next to the raw arrays and epoch values so consumers can choose
	 * either. longValue() unboxes, so a null startTimes (the constructor stores lastStartTime as
	 * given) throws NullPointerException here.
	 */
	public String toJsonString()
	{
		JSONObject o=new JSONObject();
		o.put("hbstr", Utils.toReadableTime(times.longValue()));
		o.put("hbtimes", times);
		o.put("startstr", Utils.toReadableTime(startTimes.longValue()));
		o.put("starttimes", startTimes);

		o.put("localip", localip);
		o.put("port", port);
		o.put("hostname", hostname);
		o.put("tasklist", tasklist);
		o.put("execId", execId);
		o.put("indexId", indexId);
		o.put("logdir", logdir);
		o.put("kafkainfo",this.getKafkaInfo(false));
		o.put("memInfo", memInfo);
		o.put("processId", processId);
		// Same stat positions as the HTML views: index 2 under hdfsfile, 0 under blockfile, 5
		// under fq, 4 and 3 under the reader keys, 1 under crc_array.
		o.put("hdfsfile",  stat[2]);
		o.put("docvalues",  DocValues2.describe(this.docvalues));
		o.put("docvalues_raw",  this.docvalues);
		
		o.put("systemResource",  OSUtils.PrintStat(this.systemResource));
		o.put("systemResource_raw",  this.systemResource);
		o.put("reader",  IndexSearcherRef.describe(readerInfo,this.readerLru));
		o.put("reader_raw",  this.readerInfo);
		o.put("searcher",  SolrCoreCache.PrintStat(this.autocloseInfo));
		o.put("searcher_raw",  this.autocloseInfo);
		o.put("shard",  SolrCoreCacheDirectory.printStat(this.dirInfo));
		o.put("shard_raw",  this.dirInfo);
		
		o.put("blockfile",  stat[0]);
		o.put("fq",  stat[5]); 
		o.put("reader_groupby",  stat[4]);
		o.put("reader_select",  stat[3]);
		
		o.put("crc_array",  stat[1]);
		o.put("otherstat",  BlockStatsUtil.describe(this.blockHitInfo));
		o.put("exception",  this.exception);
		o.put("report",  this.report);
		return o.toString();
	}
	
	/**
	 * The constructor logs this text to SqlStatLogger, so it must only read fields already set by
	 * then. The heartbeat time is printed as fourteen digits, for example 20xx0102030405 for
	 * 03:04:05 local time on the second of January.
	 */
	public String toYa100String()
	{
		// A new SimpleDateFormat is built on each call; that class is not thread-safe, so sharing
		// one instance would need synchronisation. new Date(times) unboxes times.
		String hbs =new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(times));
		String hs=Utils.toReadableTime(startTimes);
		return     new StringBuilder("IP:")
							.append(localip)
							.append(",hostname:")
							.append(hostname)
							.append(", port")
							.append(port)	
							.append(" ")
							.append( "<br>yyyymmmddd:").append(hbs)
							.append(",start").append(hs)
							.append(this.getKafkaInfo(false))
							.append( "<br>memInfo:")
							.append(memInfo).append( ", pid:")
							.append(processId).append(",execid:")
							.append(this.execId).append("@").append(indexId)
						 
						    .append("<br>资源打开情况：<br>hdfsfile:[").append(stat[2])
							.append( "],docvalues:[").append(DocValues2.describe(this.docvalues)).append(",<br>系统资源:").append(OSUtils.PrintStat(this.systemResource))
							
							.append( "")
							.append( "<br>索引打开情况：<br>reader:[").append(IndexSearcherRef.describe(readerInfo,this.readerLru)).append("],searcher:[").append(SolrCoreCache.PrintStat(this.autocloseInfo)).append("],shard:[")
							.append(SolrCoreCacheDirectory.printStat(this.dirInfo)).append("]")
							.append( "<br>缓存Cache占用情况：<br>blockfile:[").append(stat[0]).append( "],fq:[").append(stat[5])
							.append( "],reader:[groupby:").append(stat[4]).append(",select:").append(stat[3])
							.append( "],crc:[")
							.append(stat[1]).append( "]")
							
							.append( "<br>其他统计：<br>")
							.append(BlockStatsUtil.describe(this.blockHitInfo))
							.append( "")  
						    .append( this.exception)
						    .append( "")
						    .append( this.report)
							.toString();
	}
	
	
	/**
	 * Evaluated once at construction, so it holds the quick reports as they stood then; the first
	 * two are wrapped in red and purple font tags for HTML display.
	 */
	public String exception=
			"<font color=red>"+HeartBeatRunTimeExceptions.GetReportQuick()+"</font>"
		+"<font color=purple>"+HeartBeatRunTimeWarnExceptions.GetReportQuick()+"</font>" 
		+HeartBeatRunTimeSqlWarnExceptions.GetReportQuick();

	/**
	 * Full counterpart of exception, adding HeartBeatRunTimeWarnInfo; only the detailed, JSON and
	 * Ya100 views include it.
	 */
	public String report=
		"<font color=red>"+HeartBeatRunTimeExceptions.GetReport()+"</font>"
		+"<font color=purple>"+HeartBeatRunTimeWarnExceptions.GetReport()+"</font>"+
		HeartBeatRunTimeWarnInfo.GetReport()+"" + HeartBeatRunTimeSqlWarnExceptions.GetReport();
	
	
	/**
	 * Takes the text before the first '@', so "12345@node1" yields "12345"; if the name had no
	 * '@', indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
	 */
	final static public String pid()
	{
		java.lang.management.RuntimeMXBean runtime = java.lang.management.ManagementFactory.getRuntimeMXBean();
	    String name = runtime.getName(); // format: "pid@hostname"
	    return name.substring(0, name.indexOf('@')); 
	}

	/**
	 * Both lookups go through InetAddress.getLocalHost and throw UnknownHostException when the
	 * local name cannot be resolved; the constructor propagates it.
	 */
	final static public String hostname() throws UnknownHostException {
		InetAddress addr = InetAddress.getLocalHost();
		return addr.getHostName()+"";
	}
	
	final static public String localIp() throws UnknownHostException{
		InetAddress addr = InetAddress.getLocalHost();
		return addr.getHostAddress()+"";
	}
	/**
	 * Default only; the constructor always overwrites it.
	 */
	public String logdir="";
	
	
    private static final long serialVersionUID = 1L;
	/**
	 * Replaced in the constructor by a longer string that adds ulimit, series-id and local file
	 * counts.
	 */
	public String memInfo=MemInfo.getInfo(1024*1024);
	public String processId=pid();
	public String kafkaInfo=KafkaMonitor.getMonitor();
	
	/**
	 * When the body starts, the field initializers have already captured all statistics, pid,
	 * Kafka text and exception reports; the body only sets identity fields, rebuilds memInfo and
	 * logs.
	 */
	public YdbMonitorInfo(Integer port,ArrayList<Integer> tasklist,Integer execId,Integer indexId,Long lastStartTime) throws UnknownHostException{
		
		this.tasklist=tasklist;
		// A missing system property or environment variable turns into the literal text "null"
		// through string concatenation. replaceAll treats "stdout" as a regex and replaces every
		// occurrence, so ".../stdout" becomes ".../ya100.log".
		this.logdir=System.getProperty("spark.yarn.app.container.log.dir")+"\n<br>"+
		(System.getenv("SPARK_LOG_URL_STDOUT")+"").replaceAll("stdout", "ya100.log") ;
		
		this.execId=execId;
		this.indexId=indexId;
		this.localip=localIp();
		this.port=port;
		this.times=MillisecondClock.CLOCK.now();
		this.startTimes=lastStartTime;
		this.hostname=hostname();
		
		// The second argument is 1000L*3600, that is 3600000; both results are embedded as text in
		// memInfo.
		String nu=OSUtils.getCmdInfo("ulimit -n", 1000L*3600);
		String uu=OSUtils.getCmdInfo("ulimit -u", 1000L*3600);
		
		
		this.memInfo=MemInfo.getInfo(Integer.valueOf(1024*1024))+ " n:"+nu+" u:"+uu + " "+SeriesIdParser.describe()+ " lfs:"+LocalFileSystem.getOpenCount();
		{
			LinkedHashMap<String,String> kvs=new LinkedHashMap<String,String>();
			kvs.put("indexid_lyn", this.indexId+"");
			kvs.put("port_lyn", this.port+"");
			kvs.put("memInfo_syn", memInfo+"");
			kvs.put("logdir_syn", this.logdir+"");
			kvs.put("tasklist_syn", tasklist.toString()+"");
			IndexSearcherRef.fillStat(kvs);
			SolrCoreCache.INSTANCE().getStat(kvs);
			SolrCoreCache.INSTANCE().getStatCache(kvs);
			OSUtils.getStat(kvs);
			SqlStatLogger.log("SYSTEMINFO", "WORKMONITORINFO", "HEARTBEAT", this.toYa100String() , kvs);
		}
		
	}
	}
