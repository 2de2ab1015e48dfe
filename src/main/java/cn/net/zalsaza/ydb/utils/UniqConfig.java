/*
 * Holds process-wide settings in one lazily created singleton that wraps a ConfigKVget and offers
 * many typed getters, each reading one key and returning a default when the key is absent.
 * Settings come from one of three init entry points: a YAML map, a SparkConf or a Hadoop
 * Configuration. INIT_TYPE ranks them yaml, sparkconf, hadoopconf, and a later source replaces the
 * current one only if it ranks higher. Many defaults scale with a memory budget computed once from
 * the JVM heap, so cache counts and buffer lengths grow with the heap up to fixed caps. Static
 * helpers use the same settings to build a merged Storm map, a cluster-state object, the ZooKeeper
 * connect string, HTML page headers and heartbeat intervals.
 */
package cn.net.zalsaza.ydb.utils;

import backtype.storm.Config;
import backtype.storm.utils.Storm_Utils;

import cn.net.zalsaza.ydb.handle.adapter.SparkAdapter;
import cn.net.zalsaza.ydb.handle.log4jServer.ServerOnlyInitOnce;
import cn.net.valmedor.ResponseChecker;
import cn.net.valmedor.WriterRegistry;

import com.alipay.bluewhale.core.cluster.Cluster;
import com.alipay.bluewhale.core.cluster.StormClusterState;
import com.alipay.bluewhale.core.cluster.YdbSingleNodeClusterState;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;

public class UniqConfig {
	
	 private static Logger LOG = Logger.getLogger("zalsaza.UniqConfig");

    /**
     * Holds the single instance; in this class only INSTANCE() sets it, and nothing clears it.
     */
    private static AtomicReference<UniqConfig> INSTANCEREF = new AtomicReference<UniqConfig>(null);
	
    /**
     * Resolves the local host address into the static localip each time an instance is built; if
     * the host cannot be resolved, the loopback address is kept so later logging still has a
     * value.
     */
    public UniqConfig(){
    	try {
    		localip=InetAddress.getLocalHost().getHostAddress();
    	} catch (UnknownHostException e) {
    		localip="127.0.0.1";
    	}
    	LOG.info("init local ip #########"+localip);
    }
	
    /**
     * Reads the YDB YAML file through Storm_Utils and applies it as the lowest-ranked source; the
     * call is ignored once any source has been applied.
     */
    public static void initByYamlConf(){
    	Map yaml = Storm_Utils.readYdbConf();
  		INSTANCE().initByYaml_interval(yaml);
    }
    /**
     * Same as initByYamlConf, but the caller supplies the map.
     */
    public static void initByYamlMapConf(Map map){
  		INSTANCE().initByYaml_interval(map);
    }
    /**
     * Applies a SparkConf; it replaces nothing or a YAML setup, and is ignored after a SparkConf
     * or Hadoop init.
     */
    public static void initBySparkConf(SparkConf conf){
    	INSTANCE().initBySpark_interval(conf);
    }
    /**
     * Applies a Hadoop Configuration, the highest-ranked source; it is ignored only if a Hadoop
     * init has already happened.
     */
    public static void initByHadoopConf(Configuration conf){
    	INSTANCE().initByHadoopConf_interval(conf);
    }
    
    /**
     * Records which source last supplied the settings; the declaration order is the rank the three
     * init methods compare against.
     */
    static enum InitType {
    	none,yaml,sparkconf,hadoopconf
    }
    /**
     * Static, so the rank is shared by the whole JVM; in this class it is read and written only
     * inside synchronized(lock) of the singleton.
     */
    static InitType INIT_TYPE=InitType.none;
    private void initByYaml_interval(Map yaml){
    	synchronized(lock)
    	{
    		// Accepts only the first source: a second YAML call, or one after a Spark or Hadoop
    		// init, changes nothing.
    		if(INIT_TYPE.equals(InitType.none)){
    			LOG.info("initByMap_interval last  is " + INIT_TYPE.toString() );
    			INIT_TYPE=InitType.yaml;
    			reInit(new UniqConfigKv.HashMapKVget(yaml),null);
    		}
    	}
    }
    private void initBySpark_interval(SparkConf conf){
    	synchronized(lock)
    	{
    		// For example, initByYamlConf followed by initBySparkConf leaves settings read through
    		// the MixKVget of conf, and a later YAML call is dropped.
    		if(INIT_TYPE.equals(InitType.none) || INIT_TYPE.equals(InitType.yaml)){
    			LOG.info("initBySpark_interval last  is " + INIT_TYPE.toString() );
    			INIT_TYPE=InitType.sparkconf;
    			reInit(new UniqConfigKv.MixKVget(conf),null);
    		}
    	}
    }
    private void initByHadoopConf_interval(Configuration conf){
    	synchronized(lock)
    	{
    		if(INIT_TYPE.equals(InitType.none) || INIT_TYPE.equals(InitType.yaml)
    					|| INIT_TYPE.equals(InitType.sparkconf)){
    			LOG.info("initByHadoopConf_interval last  is " + INIT_TYPE.toString() );
    			INIT_TYPE=InitType.hadoopconf;
    			// The Configuration returned by HadoopConfClone.clone2Conf, not the caller's
    			// object, is both wrapped for key lookups and kept as confcache.
    			Configuration newconf=HadoopConfClone.clone2Conf(conf);
    			reInit(new UniqConfigKv.MixKVget(newconf), newconf);
    		}
    	}
    }
    
    /**
     * Swaps in the new key source, loads Hadoop resources into confcache and clears the cached
     * doclist buffer size. stormconf must be set first, because hadoopConfDir() reads the new
     * source to find the directory to load, along with the working directory. It runs with lock
     * held; the lock is reentrant, so the nested getStormconf() calls do not block.
     */
    private void reInit(ConfigKVget get,Configuration confcache)
    {
		stormconf=get;
    	HadoopUtil.grabConfiguration(new String[]{hadoopConfDir(),"."}, confcache);
    	this.confcache=confcache;
    	
    	// -1 makes RealTimeDoclistBufferSZ recompute its value from the new settings on its next
    	// call.
    	doclistBufferSize.set(-1);
    }
    /**
     * Creates the singleton on first use; because the method is static synchronized, two first
     * callers cannot build two instances. ServerOnlyInitOnce.init() runs on every call, before the
     * instance is returned.
     */
    public static synchronized UniqConfig INSTANCE() {
		ServerOnlyInitOnce.init();
		UniqConfig config = INSTANCEREF.get();
        if (config == null) {
            config = new UniqConfig();
            INSTANCEREF.set(config);
            LOG.info("INSTANCE UniqConfig");
        }
        return config;
    }
	
	  /**
	   * Holds the green-mode flag returned by isGreenCheck.
	   */
	  private static AtomicBoolean isGreen=new AtomicBoolean(false);
	  private static AtomicBoolean isGreenInit=new AtomicBoolean(false);
	  private static Object lockGreen=new Object();
	  /**
	   * Reads the green-mode flag from the singleton under lockGreen and returns the value stored
	   * in isGreen.
	   */
	  public static boolean isGreenCheck(){
		  if(!isGreenInit.get()){
			  synchronized(lockGreen){
				 if(!isGreenInit.get()){
					 isGreen.set(INSTANCE().isGreenMode());
				 }
			  }
		  }
		return isGreen.get();
	  }
	  
	  /**
	   * True only when ydb.green.mode is the text true in any letter case; an absent key or any
	   * other value gives false.
	   */
	  public boolean isGreenMode(){
		  Object obj=getStormconf().get("ydb.green.mode");
		  if(obj==null)
			  return false;
		  return String.valueOf(obj).toLowerCase().equals("true");
	  }
	  
	    /**
	     * Shared cluster state, built on the first getCluster call and reused afterwards.
	     */
	    private static StormClusterState higozkCluster=null;
	    private static Object mapLock=new Object();
	    /**
	     * Chooses the cluster backend from the merged Storm map. A ydb.green.mode of true selects
	     * YdbSingleNodeClusterState; otherwise a distributed state is built from the same map. A
	     * missing key becomes the text null through String.valueOf, so it selects the distributed
	     * branch. The choice is made once, under mapLock.
	     */
	    public static StormClusterState getCluster(){
	        synchronized(mapLock){
	            if(higozkCluster==null){
	            	Map newmap=getStormMap();
	            	String mode= String.valueOf(newmap.get("ydb.green.mode")).toLowerCase();
	            	if(mode.equals("true"))
	            	{
	            		higozkCluster=new YdbSingleNodeClusterState();
	            	}
	            	else
	            	{
	            		higozkCluster= Cluster.mk_storm_cluster_state(Cluster.mk_distributed_cluster_state(newmap));
	            	}
	            }
	        }
	        return higozkCluster;
	    }
	    /**
	     * Merged Storm map cached by getStormMap; null until the first call.
	     */
	    private static Map newmapG=null;
	    private static Object mapLockG=new Object();
	    /**
	     * Starts as an empty map, so every getter returns its default until an init method runs;
	     * reInit replaces it as a whole.
	     */
	    public ConfigKVget stormconf=new UniqConfigKv.HashMapKVget(new HashMap<String,Object>());
	    /**
	     * Set by reInit, which stores null after a YAML or Spark init, or built lazily by
	     * getConfCache.
	     */
	    private Configuration confcache=null;
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map getStormMap(){
        synchronized(mapLockG){
            if(newmapG==null){
                Map yaml = Storm_Utils.readStormConfig();
            	Map newmap=new HashMap(yaml);
            	ConfigKVget rs=INSTANCE().getStormconf();
            	for(Object key:yaml.keySet()){
            		Object v=rs.get(String.valueOf(key));
            		if(v!=null){
            			newmap.put(key, v);
            		}
            	}
                newmapG=newmap;
            }
        }
        return newmapG;
    }
    /**
     * Synchronizing on lock makes a reader wait while an init method is replacing the source.
     */
    public ConfigKVget getStormconf() {
    	synchronized(lock)
    	{
    		return stormconf;
    	}
    }
    /**
     * Returns the Configuration kept by a Hadoop init. After a YAML or Spark init, the first call
     * builds one from the Hadoop config directory and the working directory and keeps it.
     */
    public  Configuration getConfCache() {
    	synchronized(lock)
    	{
    		if(confcache==null)
    		{
    			Configuration cf=new Configuration();
    			HadoopUtil.grabConfiguration(new String[]{hadoopConfDir(),"."}, cf);
    			confcache=cf;
    		}
    		return confcache;
    	}
    }
    /**
     * Boolean getters in this style return the stated default when the key is missing; otherwise
     * they return true only for the text true, ignoring case, so values such as yes or 1 give
     * false.
     */
    public boolean ydbInvert(){
    	Object v=getStormconf().get("ydb.docvalues.isallow.invert");
    	if(v==null)
    		return true;
    	String vs=String.valueOf(v).toLowerCase();
    	return vs.equals("true");
    }
    public boolean ydbAutoBlockSort(){
    	Object v=getStormconf().get("ydb.sql.blocksort.auto");
    	if(v==null)
    		return true;
    	String vs=String.valueOf(v).toLowerCase();
    	return vs.equals("true");
    }
    public boolean ydbBlockSkipNull(){
    	Object v=getStormconf().get("ydb.sql.block.skip.null");
    	if(v==null)
    		return true;
    	String vs=String.valueOf(v).toLowerCase();
    	return vs.equals("true");
    }
    public boolean ydbAutoBlockGroup(){
    	Object v=getStormconf().get("ydb.sql.blockgroup.auto");
    	if(v==null)
    		return true;
    	String vs=String.valueOf(v).toLowerCase();
    	return vs.equals("true");
    }
    public boolean ydbSystemLog(){
    	Object v=getStormconf().get("ydb.reader.ydb_syslog");
    	if(v==null)
    		return false;
    	String vs=String.valueOf(v).toLowerCase();
    	return vs.equals("true");
    }
    public boolean ya100SocketDebug(){
    	Object v=getStormconf().get("ya100.socket.debugmode");
    	if(v==null)
    		return false;
    	String vs=String.valueOf(v).toLowerCase();
    	return vs.equals("true");
    }
    
    /**
     * Public key names for reader settings; no getter in this class reads them.
     */
    public static String YDB_READER_CLASS_KEY="ydb.reader.read.class";
    public static String YDB_PARSER_CLASS_KEY="ydb.reader.parser.class";

    public static String YDB_PARSER_CLASS_PATH="ydb.reader.rawdata.hdfs.path"; 
    /**
     * Path getters in this style return the configured text, or a file under ydbPath() when the
     * key is absent; with ydb.hdfs.path=/ydb this one gives /ydb/speedlimit/reader.txt.
     */
    public String ydbSpeedLimit(){
    	Object v=getStormconf().get("ydb.reader.speed.limit.file");
    	if(v==null)
    		return ydbPath()+"/speedlimit/reader.txt";
    	return String.valueOf(v);
    }
    public String ydbSmallFile(){
    	Object v=getStormconf().get("ydb.smallfile.combine.path");
    	if(v==null)
    		return ydbPath()+"/smallfile/";
    	return String.valueOf(v);
    }
    
    /**
     * Returns the text forbid when ydb.smallfile.times.split is absent.
     */
    public String ydbSmallFileYYYYMMDD(){
    	Object v=getStormconf().get("ydb.smallfile.times.split");
    	if(v==null)
    		return "forbid";
    	return String.valueOf(v);
    } 
    public String ydbSpeedLimitForSchedule(){
    	Object v=getStormconf().get("ydb.ram.speed.limit.file");
    	if(v==null)
    		return ydbPath()+"/speedlimit/ram.txt";
    	return String.valueOf(v);
    }
    public String ydbSpeedLimitForWriter(){
    	Object v=getStormconf().get("ydb.writer.speed.limit.file");
    	if(v==null)
    		return ydbPath()+"/speedlimit/writer.txt";
    	return String.valueOf(v);
    }
    public String ydbSpeedLimitForHdfs(){
    	Object v=getStormconf().get("ydb.hdfsread.speed.limit.file");
    	if(v==null)
    		return ydbPath()+"/speedlimit/hdfsread.txt";
    	return String.valueOf(v);
    }
	   
    /**
     * Base HDFS directory. An absent ydb.hdfs.path becomes the text null through String.valueOf,
     * and that text then prefixes every derived default path.
     */
    public String ydbPath(){
    	return String.valueOf(getStormconf().get("ydb.hdfs.path"));
    }
    /**
     * Upper-case MAC address of the interface bound to the local host address. Any failure,
     * including a lookup that finds no interface or no hardware address, returns local_host.
     */
    public static String getMac(){
    	try {   
    		return getLocalMac(InetAddress.getLocalHost()).toUpperCase();
		} catch (Throwable e) {
		}
		return "local_host";
    }
    /**
     * Writes each byte as two hex digits joined by colons; bytes 0x0A and 0xFF give 0A:FF.
     */
    private static String getLocalMac(InetAddress ia) throws SocketException{ 
    	byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();     
    	StringBuffer sb = new StringBuffer("");   
    	for (int i = 0; i < mac.length; i++) {      
    		if (i != 0) {          
    			sb.append(":");
    		}     
    		// Masking with 0xff turns a negative byte such as -1 into 255, so toHexString gives ff
    		// instead of the sign-extended ffffffff.
    		int temp = mac[i] & 0xff;      
    		String str = Integer.toHexString(temp);     
    		// Pads values below 16 to two digits: 0x0A gives a, which becomes 0a.
    		if (str.length() == 1) {          
    			sb.append("0" + str);      
    		}else{          
    			sb.append(str);      
    		}  
    	}  
    	return sb.toString().toUpperCase();
    }
    public static String titleHeader="<table>"
    		+ "<tr><td><img border='0' src='http://img.example/123.jpg' width=100 hight=100></td>"
    		+ "<td><h1>示例YDB</h1></td>"
    		+ "</tr></table><hr>";
    /**
     * Builds the HTML header for status pages from the configured header text, the MAC, the
     * configured version, the Spark version, the current time from MillisecondClock, and a summary
     * and detail listing from ResponseChecker. A failure while appending details is logged, and
     * the page is returned with whatever was appended up to that point.
     */
    public String getWebHeader(){
    	StringBuffer sb=new StringBuffer();
		sb.append(getString("ydb.web.info.header", ""));
		sb.append("当前识别的MAC："+getMac()+"<br>");
		sb.append("当前软件版本："+INSTANCE().getString("ydb.svn.version", "未定义")+"<br>");
		sb.append("当前Spark版本："+SparkAdapter.SPARK_VERSION.get()+"<br>");
		sb.append("当前系统时间："+DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(MillisecondClock.CLOCK.now()))+"<br>");
		sb.append(ResponseChecker.summary());
		sb.append("<hr>");
		try {
			ResponseChecker.appendDetails(sb,false);
		} catch (Throwable e) {   
			LOG.error("", e);
		}
		sb.append("<hr>");
		return sb.toString();
    }
    /**
     * Footer with the configured text (default YDB) followed by the current time.
     */
    public String getWebFooder(){
    	StringBuffer sb=new StringBuffer();
		sb.append("<hr>");
		sb.append(getString("ydb.web.info.fooder", "YDB")+
				"  系统时间:"+DateFormatUtils.DateFormat.get_yyyy_MM_dd_HH_mm_ss().format(new Date(MillisecondClock.CLOCK.now()))
				);
    	return sb.toString();
    }
    
    /**
     * As with ydbPath, an absent hadoop.conf.dir becomes the text null, and reInit and
     * getConfCache then load from that directory name.
     */
    public String hadoopConfDir(){return String.valueOf(getStormconf().get("hadoop.conf.dir"));}
    
    /**
     * Same fallback pattern: with ydb.hdfs.path=/ydb the default is /ydb/index.
     */
    public String TableBasePath(){
    	Object v=getStormconf().get("ydb.hdfs.path.index");
    	if(v==null)
    		return ydbPath()+"/index";
    	return String.valueOf(v);
    }
    public String FileUploadPath(){
    	Object v=getStormconf().get("ydb.hdfs.path.fileupload");
    	if(v==null)
    		return ydbPath()+"/fileupload";
    	return String.valueOf(v);
    }
    public String SchemaBasePath()
    {
    	Object v=getStormconf().get("ydb.hdfs.path.schema");
    	if(v==null)
    		return ydbPath()+"/schema";
    	return String.valueOf(v);
    }
    public boolean isUseFqCache(){
      	Object v=getStormconf().get("ydb.fq.cache");
      	if(v==null)
      		return false;
      	String vs=String.valueOf(v).toLowerCase();
      	return vs.equals("true");
    }
    public long isUseFqCacheSize(){
      	return getLong("ydb.fq.cache.max.bits",1000000);
    }
    public long docValuesFieldsSize(){
      	return getLong("ydb.field.value.get.docvalue.first.size",8);
    }
    
    /**
     * Defaults scaled by YDB_GBCOUNT(): a budget of about 2.8 GB gives min(32*2.8, 128) = 89
     * entries.
     */
    public int FqCacheSize(){
    	return getInt("ydb.fq.cache.size",(int)Math.min(32*YDB_GBCOUNT(),128));
    }
    public int FqCacheCountSize(){
    	// With about 2.8 GB this gives min(179.2, 512) = 179.
    	return getInt("ydb.fq.cache.count.size",(int)Math.min(64*YDB_GBCOUNT(),512));
    }
    public int FqCacheThreads(){
    	return getInt("ydb.fq.cache.threads",32);
    }
    public int WorkerListZookeeperCacheTime(){
    	return getInt("ydb.workerlist.zookeeper.cache.secs",30);
    }
    public int deletetable_retry1(){
    	return getInt("ydb.deletetable.sql.wait.retry1",30);
    }
    public int deletetable_retry2(){
    	return getInt("ydb.deletetable.sql.wait.retry2",60*10);
    }
    public int WorkerListZookeeperCacheTimeMiss(){
    	return getInt("ydb.workerlist.zookeeper.cache.miss.secs",10);
    }
    public int maxRecordsLen(){
    	return getInt("ydb.records.max.records.len",10*1024*1024);
    }
    public int FqCacheCountThreads(){
    	return getInt("ydb.fq.cache.count.threads",4);
    }
    public int lazyqueuebyteSize(){
    	// Default is 1 MB times (1 plus half the GB budget, truncated and capped at 10): 2.8 GB
    	// gives 1+1 = 2 MB, and 22 GB or more gives 11 MB.
    	return getInt("ya100.lazyqueue.block.byte.size",1024*1024*(1+(int)Math.min(YDB_GBCOUNT()*0.5,10)));
    }
    public int lazySocketbyteSize(){
    	return getInt("ya100.lazyqueue.block.socket.byte.size",1024*1024*(1+(int)Math.min(YDB_GBCOUNT()*0.5,10)));
    }
    public int lazyqueueSize(){
    	return getInt("ya100.lazyqueue.block.size",1024*10);
    }
    public int lazySocketSize(){
    	return getInt("ya100.lazyqueue.block.socket.size",1024*10);
    }
    public int kroylazySocketSize(){
    	// Same shape with base 10 and a cap of 20: 2.8 GB gives 10+2 = 12 MB.
    	return getInt("ya100.lazyqueue.block.socket.kroy.byte.size",1024*1024*(10+(int)Math.min(YDB_GBCOUNT()*1,20)));
    }
    public int lazySocketCount(){
    	return getInt("ya100.lazyqueue.block.socket.count",3);
    }
    public int lazyqueueCount(){
    	return getInt("ya100.lazyqueue.block.count",4);
    }
    public int MaxLimit(){return getInt("ydb.sql.max.limit",10000);}
    public int DescriptorPral(){return getInt("ydb.hdfs.input.stream.pral",10);}
    public int Ya100ExecutorCoresMax(){return getInt("spark.executor.max.usedcores",2);}
    public String ydbUniqVcores(){return getString("ydb.executor.core.uniq",  "false");}
    /**
     * The core-uniqueness flag falls back to ydb.executor.core.uniq, then to false.
     */
    public boolean Ya100ExecutorCoresUniq(){
    	return getString("spark.executor.core.uniq",ydbUniqVcores()).toLowerCase().equals("true");
    }
	/**
	 * A per-field key ydb.lucene.codes.compress.mode.<fld> overrides the global key, which
	 * defaults to false.
	 */
	public boolean YDBCompressMode(String fld){return getString("ydb.lucene.codes.compress.mode."+fld,getString("ydb.lucene.codes.compress.mode",  "false")).toLowerCase().equals("true");}
    public boolean YdbExecutorPartionsUniq(){
    	return getString("spark.executor.partions.uniq",ydbUniqVcores()).toLowerCase().equals("true");
    }
    public boolean EmptyIsNulll(){
    	return getString("ydb.writer.empty.isnull", "true").toLowerCase().equals("true");
    }
    public String ydbDefaultDatabase(){return getString("ydb.database.default.name", "default");};
    public boolean combineFlStart(){return getString("ydb.field.combine.fl.name", "true").toLowerCase().equals("true");}
	/**
	 * Heartbeat interval in seconds for a task last seen at millisecond timestamp age; the default
	 * table steps from 30 s for recent items up to 300 s.
	 */
	public long hbintervel(long age){
		Object v=getStormconf().get("ydb.hb.task.intervel.secs");
		if(v==null)
			v="300:30;900:40;1800:50;3600:60;7200:120;0:300";
		return hbintervel(age,String.valueOf(v));
	}
    /**
     * Spout variant with a shorter default table, from 10 s up to 30 s.
     */
    public long hbSpoutintervel(long age){
    	Object v=getStormconf().get("ydb.hb.spout.intervel.secs");
    	if(v==null)
    		v="300:10;" +
    				"1800:15;" +
    				"3600:20;" +
    				"7200:25;0:30";
    	return hbintervel(age,String.valueOf(v));
    }
	/**
	 * Splits the text into key:value pairs at semicolons and turns age into seconds elapsed since
	 * that timestamp. It returns the smallest value among pairs whose key is above the elapsed
	 * time or is zero or less. Pairs without a colon or with non-numeric parts are skipped. With
	 * the task default and 600 s elapsed, 900:40 through 7200:120 and 0:300 match, giving 40;
	 * after 10000 s only 0:300 matches, giving 300. If nothing matches, 86400 is used.
	 */
	public static long hbintervel(long age,String jsonstr){
        long defaultv=86400;
        String[] arr=String.valueOf(jsonstr).split(";");
        long curtime=MillisecondClock.CLOCK.now();
        age=(curtime-age)/1000;
        for(String str : arr){
        	try{
	        	String[] tmparr=str.split(":");
	        	if(tmparr.length<2) continue;
	        	long key=Long.parseLong(tmparr[0].trim());
	        	long value=Long.parseLong(tmparr[1].trim());
	        	// A key of 0 or less matches every age, so it acts as the catch-all entry.
	        	if(age<key||key<=0){
	        		defaultv=Math.min(defaultv, value);
	        	}
        	}catch(Throwable e){};
        }
        // The 10-second floor holds even if a configured value is smaller.
        return Math.max(defaultv,10);
     }
    
	public long taskTimeoutSecs(){return getLong("ydb.task.wait.timeout.secs",3*60);}
	public long maxPurger(){return getLong("ydb.binlog.max.purger.secs",60*60);}
	public long minPurger(){return getLong("ydb.binlog.min.purger.secs",60*60*24*2);}
	public long FQCacheTimes(){return getLong("ydb.fq.cache.secs",60*60*1);}
	public long SQLCommandRealtimeSecs(){return getLong("ydb.sql.command.pause.secs",60*60*1);}
	
    public boolean isUseCompoundfileRam2disk(){
    	Object v=getStormconf().get("ydb.index.compoundfile.hdfs");
    	if(v==null)
    		return true;
    	String vs=String.valueOf(v).toLowerCase();
    	return vs.equals("true");
    }
    public boolean usedPremerger(){
    	Object v=getStormconf().get("ydb.index.ram2disk.premerger.isuse");
    	if(v==null)
    		return true;
    	String vs=String.valueOf(v).toLowerCase();
    	return vs.equals("true");
    }
    /**
     * Number of blocks in the directory block buffer. The 1% budget times the percent (default 16)
     * is 16% of the budget in bytes, and that is divided by the block length 1<<blockSize(). A 1%
     * figure of 30064771 with 15 bits gives 481036336 / 32768 = 14680 blocks.
     */
    public int CacheSize(){
    	return (int)((long)(YDBbufferSizeDiv100()*getInt("ydb.directory.blockbuffer.percent",16))/(1<<blockSize()));
    }
    public int ydbSpeedLimitKb(){return getInt("ydb.reader.speed.limit.kb",1024000000);}
    public int ydbSpeedLimitKbForWrite(){return getInt("ydb.writer.speed.limit.kb",8000);}
    public int ydbSpeedLimitKbForSchedule(){return getInt("ydb.ram.speed.limit.kb",300000);}
    public int ydbSpeedLimitKbForread(){return getInt("ydb.hdfsread.speed.limit.kb",1024000000);}
    public int ya100SqlHbIntervel(){return getInt("ydb.ya100.sql.hb.secs",300);}
    public int ydbBuffer(){return getInt("ydb.reader.buffer",102400);}
    
    /**
     * Guards stormconf, confcache and INIT_TYPE; shared by the init methods, getStormconf and
     * getConfCache.
     */
    public Object lock=new Object();
	
    public boolean isCheckException(){return getString("ydb.partions.check.throw.exception", "true").toLowerCase().equals("true");}
    public boolean isAutoWarmForbid(){return getString("ydb.fq.autowarm.isforbidden", "false").toLowerCase().equals("true");}
    public boolean isCheckGcOOM(){return getString("ydb.service.ischeck.gc.oom", "true").toLowerCase().equals("true");}
    public boolean isCheckShardMiss(){return getString("ydb.service.ischeck.shard.miss", "true").toLowerCase().equals("true");}
    public boolean isCheckSqlMiss(){return getString("ydb.service.ischeck.sql.miss", "true").toLowerCase().equals("true");}

    public boolean isCheckSocketLiveMiss(){return getString("ydb.service.ischeck.socket.live.exit.miss", "true").toLowerCase().equals("true");}
    public int SQLCheckDieSecs(){return this.getInt("ydb.service.check.sql.die.ts", 60*60*24*2);}
    public boolean ISprintBlockRead(){return getString("ydb.debug.print.block.read", "false").toLowerCase().equals("true");}
    public boolean isVersion110Format(){return getString("ydb.version110.format", "false").toLowerCase().equals("true");}
    public boolean kafkaRebalancCommit(){return getString("kafka.rebalancing.commit", "true").toLowerCase().equals("true");}
    public boolean kafkaReadTimeoutCommit(){return getString("kafka.readtimout.commit", "true").toLowerCase().equals("true");}
    public int getHttpThreads(){return getInt("ydb.request.http.threads",32);}
    public int getfinalizeThreads(){return getInt("ydb.finalize.http.threads",8);}
    public int recoverWait1(){return getInt("ydb.binlog.recover.wait.stage1.secs",30);}
    public boolean recoverTimeoutError(){return getString("ydb.binlog.recover.wait.timeout.exception", "true").toLowerCase().equals("true");}
    public String more_zookeeper_ydb_root(){return getString("ydb.more.zookeeper.root", "/zalsaza/ydb_more_dlck");}
    /**
     * Falls back to the main ZooKeeper connect string when no separate one is configured.
     */
    public String more_zookeeper_ydb_zk(){return getString("ydb.more.zookeeper.str", getZookeeperConnstr());}
	
    /**
     * Overwritten by each new instance's constructor; holds the loopback address until then.
     */
    public static String localip="127.0.0.1";
    /**
     * Cached 1% of the memory budget in bytes; -1 means not yet computed.
     */
    AtomicLong ydbRamLong=new AtomicLong(-1);
	Object ramLock=new Object();
	Runtime myRun=Runtime.getRuntime();
	private long mb100=100l*1024l*1024l;
    /**
     * Reads the server list from the merged Storm map, either as comma-separated text or as a
     * list, and appends the configured port to each entry; servers zk1,zk2 with port 2181 give
     * zk1:2181,zk2:2181.
     */
    public String getZookeeperConnstr(){
    	Map stormConf=getStormMap();
    	Object zkconnstrs=stormConf.get(Config.STORM_ZOOKEEPER_SERVERS);
    	List<String> serverlist= null;
    	if(zkconnstrs instanceof String){
    		serverlist=Arrays.asList(String.valueOf(zkconnstrs).split(","));
    	}else{
    		serverlist=(List<String>)zkconnstrs;
    	}
    	Object port=stormConf.get(Config.STORM_ZOOKEEPER_PORT);
    	List<String> newstrs=new ArrayList<String>();
    	for(String str: serverlist){
    		newstrs.add(str+":"+Storm_Utils.getInt(port));
    	}
    	return org.apache.commons.lang.StringUtils.join(newstrs, ",");
    }
    public int recoverWait2(){return getInt("ydb.binlog.recover.wait.secs",30);}
    public int getHttpThreadsMerger(){return getInt("ydb.request.http.merger.threads",32);}
    public int getHttpThreadsDriverMerger(){return getInt("ydb.request.http.driver.merger.threads",32);}
    public int ydbRequestSplitCount(){return getInt("ydb.request.split",1);}
    public int ydbRequestSplitSize(){return getInt("ydb.request.split.size",24);}
    public int getAsyncThreads(){return getInt("ydb.async.threads",8);}
    public int getLuceneMgerger_pro(){return getInt("ydb.lucene.index.merger.threads.pro",4);}
    public long getNonSchedulePrority(){return getLong("ydb.priority.index.poolprority.nonschedule",40000);}
    public long getRamSchedulePrority(){return getLong("ydb.priority.index.poolprority.ramschedule",60000);}
    /**
     * A missing key means false; only true in any letter case turns the flag on.
     */
    public boolean ISpriorityForbidNull(){
    	Object v=getStormconf().get("ydb.priority.index.poolprority.forbid.usednull");
    	if(v==null)
    		return false;
    	return String.valueOf(v).toLowerCase().equals("true");
    }
    /**
     * The timestamp is ignored; the result depends only on op and name.
     */
    public long getDirectory_prority(String op,String name,long ts){
    	return getDirectory_prority(op,name);
    }
    /**
     * Maps the priority of each built-in operation, for name default, to a label value@op. The
     * keys are the priority numbers, so two operations configured to the same number keep only the
     * label put last.
     */
    public HashMap<Long,String> getProrityMap(){
    	HashMap<Long,String> result=new HashMap<Long,String>();
    	long ramRead=getDirectory_prority("ram_read","default");
    	result.put(ramRead, ramRead+"@ram_read");
    	long diskRead=getDirectory_prority("disk_read","default");
    	result.put(diskRead, diskRead+"@disk_read");
    	long ram2diskWrite=getDirectory_prority("ram2disk_write","default");
    	result.put(ram2diskWrite, ram2diskWrite+"@ram2disk_write");
    	long ramWrite=getDirectory_prority("ram_write","default");
    	result.put(ramWrite, ramWrite+"@ram_write");
    	long bufferWrite=getDirectory_prority("buffer_write","default");
    	result.put(bufferWrite, bufferWrite+"@buffer_write");
    	long doclistWrite=getDirectory_prority("doclist_write","default");
    	result.put(doclistWrite, doclistWrite+"@doclist_write");
    	long bufferRead=getDirectory_prority("buffer_read","default");
    	result.put(bufferRead, bufferRead+"@buffer_read");
    	long doclistRead=getDirectory_prority("doclist_read","default");
    	result.put(doclistRead, doclistRead+"@doclist_read");
    	long diskWrite=getDirectory_prority("disk_write","default");
    	result.put(diskWrite, diskWrite+"@disk_write");
    	long finalWrite=getDirectory_prority("final_write","default");
    	result.put(finalWrite, finalWrite+"@final_write");
    	long lazyWrite=getDirectory_prority("lazy_write","default");
    	result.put(lazyWrite, lazyWrite+"@lazy_write");
    	long defaultPrority=getDirectory_prority("default","default");
    	result.put(defaultPrority, defaultPrority+"@default");
    	return result;
    }
    // lookup order: <name>.<op>, then <name>.default, then default.<op>, then the built-in value for the op
    private long getDirectory_prority(String op,String name){
    	if(op.equals("ram_read")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",30010)));
    	}
    	if(op.equals("disk_read")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",30020)));
    	}
    	if(op.equals("ram_write")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",51020)));
    	}
    	if(op.equals("buffer_write")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",51030)));
    	}
    	if(op.equals("doclist_write")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",51040)));
    	}
    	if(op.equals("buffer_read")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",53010)));
    	}
    	if(op.equals("doclist_read")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",53020)));
    	}
    	if(op.equals("ram2disk_write")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",70000)));
    	}
    	if(op.equals("disk_write")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",80000)));
    	}
    	if(op.equals("final_write")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",90000)));
    	}
    	if(op.equals("lazy_write")){
    		return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",30030)));
    	}
    	// Any other op gets one more fallback, ydb.priority.index.default.default.prority, before
    	// the fixed 55000.
    	return getLong("ydb.priority.index."+name+"."+op+".prority",getLong("ydb.priority.index."+name+".default.prority",getLong("ydb.priority.index.default."+op+".prority",getLong("ydb.priority.index.default.default.prority",55000))));
    }
    public long getDirectory_scheduletimeoutsecs(){return getLong("ydb.priority.index.tasktimeout.secs",86400);}
    public int flushdoclistPral(){return getInt("ydb.realtime.doclist.flush.process.threads",4);}
    public int threadpools_binlog(){return getInt("ydb.realtime.threadpools.threads.binlog.recover",4);}
    public int threadpools_maybeflush(){return getInt("ydb.realtime.threadpools.threads.maybe.doclistflush",4);}
    public int threadpools_commtertobuffer(){return getInt("ydb.realtime.threadpools.threads.committer.tobuffer",4);}
    public int threadpools_commtertodisk(){return getInt("ydb.realtime.threadpools.threads.committer.todisk",4);}
    public int threadpools_commtertomergerone(){return getInt("ydb.realtime.threadpools.threads.committer.mergerone",3);}
    public int threadpools_sqlcommand(){return getInt("ydb.realtime.threadpools.threads.committer.sqlcommand",3);}
    public int getCrcCacheTimeoutSecs(){return getInt("ydb.selecttopn.crccache.timeout",1200);}
	long onegb=1024l*1024l*1024l;
	/**
	 * Memory budget in GB: the 1% figure times 100, divided by 2^30. A 1% figure of 30064771 bytes
	 * gives about 2.8.
	 */
	private double YDB_GBCOUNT(){
		return (YdbRamMDiv100()*100D/onegb);
	}
	/**
	 * Splits the GB budget across partitions: it is divided by ydb.buffersize.div, which defaults
	 * to the maximum executor cores (2), so 2.8 GB gives 1.4.
	 */
	private double YDB_GBCOUNT_divIndexNum(){
		return (YDB_GBCOUNT()/getInt("ydb.buffersize.div",Ya100ExecutorCoresMax()));
	}
	/**
	 * Same split for the 1% byte figure: 30064771 / 2 = 15032385.5.
	 */
	public double YDBbufferSizeDiv100_divIndexNum() {
		return (YdbRamMDiv100()/getInt("ydb.buffersize.div",Ya100ExecutorCoresMax()));
	}
    private double YDBbufferSizeDiv100() {
		return (YdbRamMDiv100());
	}
	/**
	 * The budget is the larger of the JVM's max and current heap, capped by ydb.ram.safelimit.max
	 * (8 GB by default); the method stores 1% of ydb.ram.safelimit.rait (0.7) of it. A 4 GB heap
	 * gives 4294967296 * 0.01 * 0.7 = 30064771 bytes. ramLock serializes the computation, but the
	 * -1 check outside the lock means it may run more than once.
	 */
	public double YdbRamMDiv100()
	{
		if(ydbRamLong.get()<0)
		{
	    	synchronized(ramLock)
	    	{
	    		long mem=Math.min(Math.max(myRun.maxMemory(), myRun.totalMemory()),getLong("ydb.ram.safelimit.max", 1024l*1024l*1024l*8l));
	    		ydbRamLong.set((long)(mem*0.01*getDouble("ydb.ram.safelimit.rait",0.7)));
	    		LOG.info(" YdbRamMDiv100 "+ydbRamLong.get());
	    	}
		}
		return ydbRamLong.get();
	}
	public long mallocTimeoutTs(){return getLong("ydb.malloc.execid.timeout.ts",1000*60*30);};
	public long mallocTimeoutVersion(){return getLong("ydb.malloc.execid.timeout.version",5);};

	
    public int maxLimit(){return getInt("ydb.page.sessions.maxlimit",1024);};
	public int maxLineLimit(){return getInt("ydb.inputformat.reader.max.line.limit",1024*1024*100);};
	public int flushdoclistwaitsecs(){
		return getInt("ydb.flushdoclist.wait.secs",60*3);
	};
	
	/**
	 * Per-table settings come first. foundTable extracts the table name from the path, and a
	 * positive value under the key suffixed with that name wins; otherwise the global key applies,
	 * default 30 s.
	 */
	public int RealTimeBufferFlushSecs(String table){
		for(String t:foundTable(table)){
			int v=getInt("ydb.realtime.buffer.flush.secs."+t,-1);
			if(v>0)
				return v;
		}
		return getInt("ydb.realtime.buffer.flush.secs",30);
	};
	public int RealTimeBufferFlushSecsThread(String table){
		for(String t:foundTable(table)){
			int v= getInt("ydb.realtime.buffer.flush.thread.check.secs."+t,-1);
			if(v>0)
				return v;
		}
		return getInt("ydb.realtime.buffer.flush.thread.check.secs",60*5);
	};
	
	public int RealTimeLocalFlushSecs(){
		return getInt("ydb.realtime.ram.localflush.secs",10*60);
	};
	
	public int RealTimeDoclistFlushSecs(String table){
		for(String t:foundTable(table)){
			int v=getInt("ydb.realtime.doclist.flush.secs."+t,-1);
			if(v>0)
				return v;
		}
		return getInt("ydb.realtime.doclist.flush.secs",30);
	};
	public int RealTimeBinlogFlushSecs(String table){
		for(String t:foundTable(table)){
			int v= getInt("ydb.realtime.binlog.flush.secs."+t,-1);
			if(v>0)
				return v;
		}
		return getInt("ydb.realtime.binlog.flush.secs",30);
	}
	public int YDB_FQ_MAX_ROW(){
		return getInt("ydb.fq.max.return.docset.size",1000000000);
	};
	public int YDB_Export_MAX_ROW(){
		return getInt("ydb.export.max.return.docset.size",1000000000);
	};
	
	/**
	 * Walks from the last segment of the path toward the root and returns the segment just above
	 * the first one named index, as a list of at most one name. For /ydb/t1/index/p0 it visits p0,
	 * then index, then adds t1. A path with no index segment returns an empty list, so callers use
	 * only the global keys.
	 */
	public static ArrayList<String>  foundTable(String hdfspath){
		ArrayList<String> result=new ArrayList<String>();
		Path pathParent=new Path(hdfspath);
		boolean findIndex=false;
		while(pathParent!=null){
			String name=pathParent.getName();
			if(name.equals("index")){
				findIndex=true;
			}else if(findIndex){
				result.add(name);
				break;
			}
			pathParent=pathParent.getParent();
		}
		return result;
	}
	public int RealTimeDoclistFlushSecsThread(String table){
		for(String t:foundTable(table)){
			int v= getInt("ydb.realtime.doclist.flush.thread.check.secs."+t,-1);
			if(v>0)
				return v;
		}
		return getInt("ydb.realtime.doclist.flush.thread.check.secs",30);
	};
	public int checkInterview(String table){
		for(String t:foundTable(table)){
			int v= getInt("ydb.realtime.check.doclist.buffsize."+t,-1);
			if(v>0)
				return v;
		}
		// Default is the doclist buffer size, capped at 32.
		return getInt("ydb.realtime.check.doclist.buffsize",Math.min(RealTimeDoclistBufferSZ(),32));
	};
	/**
	 * Cache for RealTimeDoclistBufferSZ; -1 means recompute, and reInit sets it.
	 */
	AtomicInteger doclistBufferSize=new AtomicInteger(-1);
	/**
	 * Default is min(256 + 256 * per-partition GB, 2048): 1.4 gives 614. The value is stored after
	 * the first call and reused until reInit.
	 */
	public int RealTimeDoclistBufferSZ(){
		int v=doclistBufferSize.get();
		if(v>=0)
			return v;
		v=getInt("ydb.realtime.doclist.buffsize",(int)Math.min(256+256*YDB_GBCOUNT_divIndexNum(),2048));
		doclistBufferSize.set(v);
		return v;
	};
	AtomicInteger doclistBufferbytes=new AtomicInteger(-1);
	/**
	 * The value is in bytes: 1 MB times min(0.2 + 0.2 * per-partition GB, 2). A split of 1.4 gives
	 * 0.48 MB, which is 503316 bytes; the value is stored after the first call.
	 */
	public int RealTimeDoclistBufferMB(){
		int v=doclistBufferbytes.get();
		if(v>=0) return v;
		v= getInt("ydb.realtime.doclist.buffbyte",(int)(1024*1024d*Math.min(0.2+0.2*YDB_GBCOUNT_divIndexNum(),2)));
		doclistBufferbytes.set(v);
		return v;
	};
	public int PendingDoclistPral(){
		// Capped at 3 whatever the setting.
		return Math.min(getInt("ydb.realtime.doclist.pending.thread.pral",3),3);
	};
	public int RealTimeMergerOneTimelen(){
		return getInt("ydb.realtime.index.mergerone.timeslen.secs",1800);
	};
	public int RealTimeMergerOnehourbegin(){
		return getInt("ydb.realtime.index.mergerone.hourbegin",1);
	};
	public int RealTimeMergerOnehourend(){
		return getInt("ydb.realtime.index.mergerone.hourend",23);
	};
	public int MaybeRepCheckCacheSize(){
		return  getInt("ydb.realtime.repeat.size",0);
	};
	public long logSyncIntervel(){
		return  getLong("ydb.realtime.binlog.sync.intervel",1024*4/1);
	};
	public long logKafkaCommitIntervel(){
		// Default chain: binlog sync 4096, commit 4096*3/4 = 3072, total commit 3072*5 = 15360.
		return  getLong("ydb.realtime.kafka.commit.intervel",logSyncIntervel()*3/4);
	};
	public long logKafkaCommitTotalIntervel(){
		return  getLong("ydb.realtime.kafka.commit.total.intervel",logKafkaCommitIntervel()*5);
	};
	/**
	 * For final merges the final-specific key wins, then the general key, then 1 GB.
	 */
	public long mergerMaxFileSize(boolean finalOpen){
		if(finalOpen){
			return getLong("ydb.realtime.index.final.maxfilesize",
					getLong("ydb.realtime.index.maxfilesize",1024*1024*1024));
		}else{
			return getLong("ydb.realtime.index.maxfilesize",1024*1024*1024);
		}
	};
	public long mergerMaxFileMinpercent(){
		return getLong("ydb.realtime.index.livedocid.minpercent",90);
	};
	public boolean mergerCheckLive(){
		Object v=getStormconf().get("ydb.realtime.index.livedocid.check");
		if(v==null)
			return true;
		String vs=String.valueOf(v).toLowerCase();
		// Accepts yes as well as true.
		return vs.equals("yes")||vs.equals("true");
	};
	public long SQLFileCleanTsCheckInterview(){
		return getLong("ydb.sql.log.clean.check.interview",3);
	};
	public long SQLDataCleanTs(){
		return getLong("ydb.syslog.clean.ts",1000l*60*60*24*3);
	};
	public long SQLFileCleanTs(){
		return getLong("ydb.sql.log.clean.ts",1000l*60*60*24*1);
	};
	public long logRollTimelen(){
		return getLong("ydb.realtime.binlog.roll.timelen.ms",1000*60*2);
	};
	
	public long logSyncTimelen(){
		return getLong("ydb.realtime.binlog.timeout.sync.ms",1000*10);
	};
	
	
	public long logkafkaSyncTimelen(){
		return getLong("ydb.realtime.kafka.timeout.sync.ms",1000*5);
	};
	public long logkafkaRebalanceTimelen(){
		return getLong("ydb.realtime.kafka.timeout.rebalance.ms",1000*60*10);
	};
    public long YdbThreadPoolThreadClean(){
    	return getLong("ydb.pool.thread.local.clean.secs",60*60*6);
    };
    public long YdbDocvaluesThreadLocalClean(){
    	return getLong("ydb.doc.values.thread.local.clean.secs",60*1);
    };
    public long YdbSparkThreadLocalClean(){
    	return getLong("ydb.spark.something.thread.local.clean.secs",60*1);
    };
	
	public int LuceneMergerPoos(){
		return getInt("ydb.thread.lucene.merger.threads",16);
	};
	public int LuceneMergerRetry(){
		return getInt("ydb.thread.lucene.merger.retry",8);
	};
	public int LuceneMergerMinTimeout(){
		return getInt("ydb.thread.lucene.min.timeout",3600);
	};
	public int LuceneMergerTimeoutPerGb(){
		return getInt("ydb.thread.lucene.timeout.pergb",7200);
	};
	public int LuceneMergerTimeoutPer100w(){
		return getInt("ydb.thread.lucene.timeout.per100w", 60);
	};
	public int RealTimeDelete(){
		return getInt("ydb.realtime.index.lazydelete.timelen.secs",1200);
	};

	public int RealTimeDeleteRam(){
		return getInt("ydb.realtime.index.ram.lazydelete.timelen.secs",4000);
	};
	public int RealTimeDeleteForRam(){
		return getInt("ydb.realtime.index.purgerreader.timelen.secs",4000);
	};
	
	public int RealTimeMaxIndexCountBuffer(){
		return getInt("ydb.realtime.buffer.maxcount",128);
	};
	public int RealTimeMergeFactorBuffer(){
		return getInt("ydb.realtime.buffer.merger.factor",32);
	};
	
	
	private int RealTimeMaxIndexCount(){
		return getInt("ydb.realtime.index.maxcount",32);
	};
	
	/**
	 * Writers other than WriterRegistry.ydb may use a separate hivemode key. It defaults to the
	 * disk count, which in turn defaults to ydb.realtime.index.maxcount (32).
	 */
	public int RealTimeMaxIndexCountDiskConf(WriterRegistry writer){
		int diskmax=getInt("ydb.realtime.index.disk.maxcount",RealTimeMaxIndexCount());
		if(writer.equals(WriterRegistry.ydb))
			return diskmax;
		return getInt("ydb.realtime.index.disk.hivemode.maxcount",diskmax);
	};
	
	public int RealTimeMaxRamIndexCountDisk(){
		return getInt("ydb.realtime.ram.ram.maxcount",RealTimeMaxIndexCount());
	};
	
	private int RealTimeMergeFactor(){
		return getInt("ydb.realtime.index.merger.factor",6);
	};
	public int RealTimeMergeFactorDisk(){
		return getInt("ydb.realtime.index.disk.merger.factor",RealTimeMergeFactor());
	};
	public int RealTimeMergeFactorRam(){
		return getInt("ydb.realtime.ram.merger.factor",16);
	};
	
	
	public int RealTimeMergeFactorOne(){
		return getInt("ydb.realtime.index.merger.final.factor",RealTimeMergeFactor());
	};
	/**
	 * Non-ydb writers take the hivemode count (default 2). For ydb writers, spans up to
	 * RealTimeMergerOneTimelen seconds keep the disk maximum. Longer spans lower that maximum by
	 * one merge factor per started block of the change-day length, and never go below the final
	 * maximum. With defaults of 32 disk, factor 6 and 3 days, a 4-day span gives 32-(1+1)*6 = 20,
	 * a 10-day span gives 32-4*6 = 8, and a 20-day span floors at 2.
	 */
	public int RealTimeMergefinalcountConf(WriterRegistry writer,long timelen){
		int finalmax=getInt("ydb.realtime.index.merger.final.maxcount",2);
		if(!writer.equals(WriterRegistry.ydb)){
			return getInt("ydb.realtime.index.merger.final.hivemode.maxcount",finalmax);
		}
		int base=RealTimeMaxIndexCountDiskConf(writer);
		// timelen is in milliseconds; the seconds setting is multiplied by 1000L so the product
		// stays a long.
		if(timelen<=RealTimeMergerOneTimelen()*1000L){
			return base;
		}else{
			return Math.max(finalmax,base-(1+(int)(timelen/(1+1d*24*60*60*1000*RealTimeMergerOneTimelenDays())))*RealTimeMergeFactorOne());
		}
	};
	public double RealTimeMergerOneTimelenDays(){
		return getDouble("ydb.realtime.index.mergerone.change.days",3);
	};
	public long RealTimeBufferSize(){
		// Because the budget figure is 1% of the memory budget, the percent factor yields bytes
		// directly: 0.5 percent on a split of 15032385.5 gives 7516192 bytes.
		return (long)(YDBbufferSizeDiv100_divIndexNum()*getDouble("ydb.realtime.buffer.ram.writepartion.each.percent",0.5));
	};
	public long RealTimeRamSize(){
		// Same calculation with 2 percent: a split of 15032385.5 gives 30064771 bytes.
		return (long)(YDBbufferSizeDiv100_divIndexNum()*getDouble("ydb.realtime.ram.ram.writepartion.each.percent",2));
	}; 
	
    
	public int getInvertThreadsPerSegments(){
		return getInt("ydb.threads.per.request.segment.thread.per",8);
	};
	
	public int  getInvertThreadsPerSegmentsMax(){
		return getInt("ydb.threads.per.request.segment.thread.max",24);
	};
	
	public int  getInvertThreadsPerSegmentsPool(){
		return getInt("ydb.threads.per.request.segment.thread.init",8);
	};
	public int getInvertThreadsPerIndexPool(){
		return getInt("ydb.threads.per.request.index.thread.init",12);
	};
	public int getInvertThreadsPerIndex(){
		return getInt("ydb.threads.per.request.index",12);
	};
	
	public int SyslOGThread(){
		return getInt("ydb.syslog.sender.thread",3);
	};
	
	public int MaxSegmentsPoolsCount(){
		return getInt("ydb.threads.segment.pool.count",8);
	};
    public int getInvertya100SegmetnsThreads(){
		return getInt("ydb.ya100.threads",8);
	};
    public boolean isUsedSchedule(){
	    	return getString("ya100.isuse.spark.schedule", "true").toLowerCase().equals("true");
    };
    public int HDFSmaxOpens(){
	    	// Default is 256 plus 128 per GB, with the extra capped at 4096: 2.8 GB gives 256+358
	    	// = 614.
	    	return getInt("ydb.hdfs.files.maxopen.count",256+(int)Math.min(128*YDB_GBCOUNT(),4096));
    };
    public int KvSmallFileMaxOPEN(){
    	return getInt("ydb.hdfs.small.kv.field.maxopen.count", 1024);
    }
    public int HDFSopentimes(){
    	return getInt("ydb.hdfs.files.opentimes.secs",30*60);
    };
    public int BufferSize(){
    	return getInt("ydb.directory.read.buffersize",1024*4) ;
    };
    public int sqlCommendWait(){
    	return getInt("ydb.sqlcommand.wait.secs",60*20) ;
    }
    public int BufferSizeSince_randomaccess(){
       	return getInt("ydb.directory.read.buffersize.randomaccess",1024);
    };
    public int BufferSizeSince_fixedbinary(){
       	return getInt("ydb.directory.read.buffersize.fixedbinary",512);
    };
    public int BufferSizeSince_varbinary(){
       	return getInt("ydb.directory.read.buffersize.varbinary",512);
    };
    public int BufferSizeSince_terms(){
       	return getInt("ydb.directory.read.buffersize.terms",512);
    }; 
   
    public int BufferSizeWrite(){
    	return getInt("ydb.directory.write.buffersize",1<<16);
    };
    /**
     * Default is 5120 plus 5120 per GB, with the extra capped at 102400: 2.8 GB gives 5120+14335 =
     * 19455.
     */
    public int DocValuesSizeBIG(){return getInt("ydb.docvalues.timecache.size",1024*5+(int)Math.min(5*1024*YDB_GBCOUNT(),1024*100));}
    public int DocValuesSizeSegmentBIG(){return getInt("ydb.docvalues.segment.fields.size",1024*2);};
    
    public int AutoWarmCacheSize(){return getInt("ydb.fq.autowarm.cache.size",32-8);}
    public int AutoWarmCacheTimecacheSize(){return getInt("ydb.fq.autowarm.timecache.size",12);}
    public int AutoWarmBIGTimeout(){return getInt("ydb.fq.autowarm.cache.secs",60*60*6);}
    public int DocValuesReaderSegmentBIG(){return getInt("ydb.docvalues.reader.segments.version.size",3);};
    
    public int DocValuesSizeBIGTimeout(){return getInt("ydb.docvalues.timecache.secs",60*60*6);}
    /**
     * Default is 256 plus 128 per GB, with the extra capped at 10240: 2.8 GB gives 614.
     */
    public int SchemaCacheSize(){return getInt("ydb.schema.cache.size",256+(int)Math.min(128*YDB_GBCOUNT(),1024*10));}
    public int SchemaCacheSecs(){return getInt("ydb.schema.cache.secs",60*60*24);}
    public int DocValueOrdSizeSoft(){return getInt("ydb.docvalues.soft.cache.size",32+(int)Math.min(32*YDB_GBCOUNT(),1024*1));}
    public int Reader_monitor_secs(){return getInt("ydb.reader.rawdata.hdfs.monitor.secs",60*10);}
    public int StartDelay(){return getInt("ydb.reader.rawdata.start.delay.secs",60*2);}
    /**
     * Block length in bytes; 15 bits gives 32768.
     */
    public int blockSizeByteLen(){
    	return 1<<blockSize();
    }
    public int blockSize(){
    	return getInt("ydb.directory.blockbuffer.blocksize.bits",15);
    }
    
    public int more_maxReturnRows(){
    	return getInt("ydb.more.max.seg.return.rows",100000);//10W行
    }
    
    public int booleanQsetMaxClauseCount(){
        return getInt("ydb.fq.max.clause.count",1024*100);//10W行
      }
    public int booleanQsetMaxTermConstantCount(){
        return getInt("ydb.fq.max.term.constant.count",1024);
      }
    public int SmallSetSize(){
        return getInt("ydb.fq.smallset.size",1024*100);
      }
    
    public int indexSchemaCachesecs(){
    	return getInt("ydb.index.schema.cache.secs",60*60*1);
    }
    public int FieldValueReuseBlockQueueblockSize(){
    	return getInt("ydb.directory.fieldvalue.reuse.blocksize",0);
    }
    public int overskipTimes(){
    	return getInt("ydb.export.overskip.times",2);
    }
    
    
    
    
    
    
    public int YdbTaskServerPral(){return getInt("ydb.taskserver.threads",32);}
    public int YdbTaskServerTryPort(){return getInt("ydb.taskserver.tryport",51110);}
    /** Seconds between two passes of the SQL heartbeat loop (ydb.ya100.sql.hb.secs). */
    public static int HeartBeatSec(){return INSTANCE().ya100SqlHbIntervel();}
    /** The first port the worker task server tries (ydb.taskserver.tryport). */
    public static int SlaveMinPort(){return INSTANCE().YdbTaskServerTryPort();}
    /**
     * Holds the bound port minus SlaveMinPort(); binding 51113 with the default 51110 stores 3.
     */
    private static AtomicInteger slavePortOffset=new AtomicInteger(0);
    /** How far above SlaveMinPort() this process's task server listens; 0 until setSlavePort. */
    public static int SlavePort(){return slavePortOffset.get();}
    /** Called by the task server with the port it bound. */
    public static void setSlavePort(int boundPort){slavePortOffset.set(boundPort-SlaveMinPort());}
    public boolean isUseSqlAdapter(){
    	return getString("ydb.isuse.sql.adapter.waiting", "true").toLowerCase().equals("true");
    }
    public boolean isUseYdbMultiTermQuery(){
    	return getString("ydb.isuse.ydb.multi.term.query", "true").toLowerCase().equals("true");
    }
    public int YdbTaskServerTimeout(){return getInt("ydb.taskserver.timeout.secs",60*10);}
    /**
     * Default is 1 MB times (1 plus the whole GB budget, capped at 10): 2.8 GB gives 3 MB.
     */
    public int kroy(){return getInt("ydb.kroy.byte.size",1024*1024*(1+(int)Math.min(1*YDB_GBCOUNT(),10)));}
    
    public int requestTimeout(){return getInt("ydb.request.thread.timeout.secs",60*5);}
    public boolean tcpNoDelay(){return getString("ydb.request.tcpnodelay.client.timeout", "true").toLowerCase().equals("true");}
    public boolean tcpNoDelayServer(){return getString("ydb.request.tcpnodelay.server.timeout", "true").toLowerCase().equals("true");}
    
    
    public int requestTimeoutRetries(){return getInt("ydb.request.thread.timeout.retries",30);}
    public int requestTimeoutFailRetries(){return getInt("ydb.request.thread.timeout.fail.retries",8);}
    public int requestMaxPral(){return getInt("ydb.request.max.pral",32);}
    public int requestMaxPralSystem(){return getInt("ydb.request.max.sys.pral",8);}
    public int requestMaxmorePral(){return getInt("ydb.request.max.more.pral",16);}
    public int requestQueuesize(){return getInt("ydb.request.max.queue.size",10240);}

    /**
     * Single-line boolean getters: a missing key gives the shown default, and only the text true
     * in any letter case gives true.
     */
    public boolean Realtime_UsedBinlog(){Object v=getStormconf().get("ydb.realtime.binlog.usebinlog");if(v==null) return false;return String.valueOf(v).toLowerCase().equals("true");}
	public boolean UsedConjunctionDISISkip(){Object v=getStormconf().get("ydb.postingsenum.conjunction.disi.isused");if(v==null) return true;return String.valueOf(v).toLowerCase().equals("true");}
    public boolean BinlogIshsync(){Object v=getStormconf().get("ydb.realtime.binlog.usehsync");if(v==null) return true;return String.valueOf(v).toLowerCase().equals("true");}
    public boolean YSQLtoMdrill(){Object v=getStormconf().get("ydb.sql.ismdrill.first");if(v==null) return true;return String.valueOf(v).toLowerCase().equals("true");}
    
    public boolean YDBStandSqlParser(){Object v=getStormconf().get("ydb.sql.hiveparent.sql.parser");if(v==null) return true;return String.valueOf(v).toLowerCase().equals("true");}
    public boolean YDBStandSqlParserLIMIT(){Object v=getStormconf().get("ydb.sql.hiveparent.sql.limit.check");if(v==null) return true;return String.valueOf(v).toLowerCase().equals("true");}
    public int YDBStandSqlParserLIMITrows(){return this.getInt("ydb.sql.hiveparent.sql.limit.default.rows",128);};
    public boolean YDBStandSqlParserYA100PIPE(){Object v=getStormconf().get("ydb.sql.hiveparent.sql.ya100pipe.check");if(v==null) return true;return String.valueOf(v).toLowerCase().equals("true");}
    
   
    
     
    public boolean isInvert(){
    	Object v=getStormconf().get("ydb.invert.sort.optimize");
    	if(v==null) return false;
    	return String.valueOf(v).toLowerCase().equals("false");
    }

	/**
	 * Default is the per-GB count (32) plus that count times the GB budget, capped at 4096: 2.8 GB
	 * gives 32+89 = 121.
	 */
	public int IndexReaderCacheSize() {
		int pergb=IndexReaderCacheSizePergb();
		return getInt("ydb.index.reader.maxopen",pergb+(int)Math.min(pergb*YDB_GBCOUNT(),4096));
	}
	/**
	 * Percent of the 1% budget, divided by 1024: 30 times 30064771 is 901943130, which becomes
	 * 880803 after the division.
	 */
	public long IndexReaderCacheRamSize() {
		double RamSize=getDouble("ydb.index.reader.maxopen.ram.percent", 30);
		return (long)(YDBbufferSizeDiv100() *RamSize/1024D);
     
	}
	public long IndexReaderCacheRamRamSize() {
		// The default percent is 1.5 times the sum of the buffer and RAM write percents,
		// 1.5*(0.5+2) = 3.75, so it follows those two settings unless set directly.
		double RamSize=getDouble("ydb.index.reader.maxopen.ram.ram.open.percent",1.5*(getDouble("ydb.realtime.buffer.ram.writepartion.each.percent",0.5)+getDouble("ydb.realtime.ram.ram.writepartion.each.percent",2)));
		return (long)(YDBbufferSizeDiv100() *RamSize/1024D);
   	}
	public long IndexReaderCacheQuickRamSize() {
		double RamSize=getDouble("ydb.index.reader.maxopen.ram.min.open.percent",2);
		return (long)(YDBbufferSizeDiv100() *RamSize/1024D);
  	}
	/**
	 * Prints the pushdown start and end patterns and two memory-derived values from the
	 * singleton's current settings.
	 */
	public static void main(String[] args)
	{
		UniqConfig ncu=INSTANCE();
		System.out.println(ncu.YSQLBegin());
		System.out.println(ncu.YSQLEnd());
		System.out.println(ncu.YDBbufferSizeDiv100());
		System.out.println(ncu.IndexReaderCacheRamSize());
		
	}
	public boolean IndexReaderCacheRamSizeIsForbid() {
		Object v=getStormconf().get("ydb.index.reader.maxopen.ram.percent.forbid");
		if(v==null) return false;
		// Accepts yes or true.
		return String.valueOf(v).toLowerCase().equals("yes")||String.valueOf(v).toLowerCase().equals("true");
	}
	public boolean DocValuesCacheRamSizeIsForbid() {
		Object v=getStormconf().get("ydb.docvalues.maxopen.ram.percent.forbid");
		if(v==null) return false;
		return String.valueOf(v).toLowerCase().equals("yes")||String.valueOf(v).toLowerCase().equals("true");
	}
	public int IndexReaderCacheSizePergb() {
		return getInt("ydb.index.reader.maxopen.pergb",32);
	}
	public int rowIdCacheSize(){
		return getInt("ydb.index.reader.rowid.cache.size",1024*10);
	}
	public int rowIdCacheSizesecs(){
		return getInt("ydb.index.reader.rowid.cache.secs",60*60*6);
	}
	public int IndexReaderCacheSizesecs() {
		return getInt("ydb.index.reader.maxopen.secs",24*60*60*15);
	}
	

	public int SyslogDropSize() {
		return getInt("ydb.syslog.queue.drop.size",1024);
	}
	


	public int IndexReaderCacheRamOpenSecs() {
		return getInt("ydb.index.reader.ram.min.open.secs",60*60);
	}
	public int IndexReaderCacheMinOpenSecs() {
		return getInt("ydb.index.reader.min.open.secs",60*10);
	}

	
	
    
	 public int Stagesnapshop(){
	    	return getInt("ydb.request.stagetwo.snapshop.cache.secs",300);//5分钟
	 }
	 public int WorkerHbTimeout(){
		 return getInt("ydb.worker.hb.info.timeout.secs",60*60);
	}
	 public int CleanInfoHbTimeout(){
		 return getInt("ydb.driver.cleaninfo.info.timeout.secs",60*60);
	}
	 public int IndeWriterCacheSize(){
		 // Default is 32 plus 32 per GB, with the extra capped at 1024: 2.8 GB gives 121.
		 return getInt("ydb.index.max.writer",32+(int)Math.min(32*YDB_GBCOUNT(),1024));
	 }
	 public int IndeWriterCacheSecs(){
		 return getInt("ydb.index.max.writer.secs",60*60*3);
	 }
	 
	 public long getYdbPartionsCache(){
		 return this.getLong("ydb.partions.check.cache.ts", 60*1000);
	 }
	 
	 
	/**
	 * Regex fragment for optional whitespace, matched lazily.
	 */
	private static String spacemaybe="\\s*?";
	public String YSQLReplaceMent(){
		return getString("ydb.sql.adapter.replace.match", "ydb@not@match@str@nothing");
	};
	public String YSQLReplaceStr(){
		return getString("ydb.sql.adapter.replace.str", "ydb@not@match@str@nothing");
	};
	public String YSQLBegin(){
		return getString("ydb.sql.adapter.begin","/\\*"+spacemaybe+"ydb\\.pushdown"+spacemaybe+"\\("+spacemaybe+"'-[>]*'"+spacemaybe+"\\)"+spacemaybe+"\\*/");
	};
	public String YSQLEnd(){
		return getString("ydb.sql.adapter.end","/\\*"+spacemaybe+"\\("+spacemaybe+"'[<]*-'"+spacemaybe+"\\)"+spacemaybe+"pushdown\\.ydb"+spacemaybe+"\\*/");
	};
	public int BroadCastConditionBatchMaxLoop(){return getInt("ydb.brocast.max.loop",20140);}
	public int BroadCastConditionBatchMaxmaxrecords(){return getInt("ydb.brocast.max.records.rows",500000);}
	public int BroadCastConditionBatchMaxmaxrecordsLimit(){return getInt("ydb.brocast.max.records.limit",300000);}
	public int BroadCastConditionBatch(){return getInt("ydb.sql.brocast.condition.term.batch",4096);}
	public int BroadCastConditionQueryBatch(){return getInt("ydb.sql.brocast.condition.query.batch",256);}
	/**
	 * Regex for the literal placeholder {YBroadCastparam}; the braces are escaped.
	 */
	public String YbroadCastParams(){
		return "\\{YBroadCastparam\\}";
	}
	/**
	 * id is inserted as is, so any regex characters in it keep their regex meaning.
	 */
	public String YbroadCastKey(String id){
		return "\\{YBroadCastId:"+id+"\\}";
	}
	public String YBrocastInBegin(){return getString("ydb.sql.brocast.in.begin", "YBroadCastBlock@");}
	public String YBrocastInNot(){return getString("ydb.sql.brocast.in.not", "YBroadCastBlock");}
	public String YBrocastInEnd(){return getString("ydb.sql.brocast.in.end", "@YBroadCastBlock");}
	/**
	 * Reads the key spelled topology first, then the one spelled topoplgy, then 0.
	 */
	public int YdbworkFailCount(){return getInt("ydb.topology.worker.allowfail.count",getInt("ydb.topoplgy.worker.allowfail.count",0));}
	public int DirtyCommitCleanDays(){return getInt("ydb.hdfs.index.dirty.commit.clean.nums",30);}
	/**
	 * The .nums key wins over the .days key; the default is 7.
	 */
	public int DirtyCleanDays(){return getInt("ydb.hdfs.index.dirty.clean.nums",getInt("ydb.hdfs.index.dirty.clean.days",7));}
	public int DirtyCleanUnit(){return getInt("ydb.hdfs.index.dirty.clean.unit",60*60*24);}
	/**
	 * Default is 32 plus 32 per GB, with the extra capped at 256: 2.8 GB gives 121.
	 */
	public int maxHeartBeat(){return getInt("ydb.heartbeat.max.partions",32+(int)Math.min(32*YDB_GBCOUNT(),256));}
	public int workTimeout(){return getInt("ydb.work.timeout.secs",60*10);}
	public int SessionTimeout(){return getInt("ydb.export.more.session.timeout",60*60*24*3);}
	public int PageTimeout(){return getInt("ydb.export.page.session.timeout",60*60);}
	public int HbInfoRecentTimeout(){return getInt("ydb.hb.info.timeout.recent",60*60);}
	public int HbInfoReportTimeout(){return getInt("ydb.hb.info.timeout.report",60*30);}
	public int HbExceptionRecentTimeout(){return getInt("ydb.hb.exception.timeout.recent",60*60);}
	public int HbExceptionLongTimeout(){return getInt("ydb.hb.exception.timeout.longtime",60*60*24);}
	public int HbWarnLongTimeout(){return getInt("ydb.hb.warn.timeout.longtime",60*60*4);}
	public int SessionMaxSize(){return getInt("ydb.export.more.session.size",2048);}
	public int PageMaxSize(){return getInt("ydb.export.page.session.size",2048);}
	public int hbErrors(){return getInt("ydb.hb.exception.size",10);}
	public int dropTableOp(){return getInt("ydb.drop.table.op.size",32);}
	public int hbrepErrors(){return getInt("ydb.hb.exception.rep.size",1240);}
	public int hbWarnErrors(){return getInt("ydb.hb.exception.warn.size",10);}
	public int hbSubErrors(){return getInt("ydb.hb.exception.sub.size",3);}
	public int hbInfoSubErrors(){return getInt("ydb.hb.info.sub.size",3);}
	public Integer ShardMaxGroups(){/*内部shard最大返回组个数*/
		// Default is the group limit (10010) plus 10240 per GB, capped at 102400: about 2.8 GB
		// gives 10010+28671 = 38681.
		return getInt("ydb.groupby.topmaps.maxgroups",defaultCrossMaxLimit()+(int)Math.min(1024*10*YDB_GBCOUNT(),1024*100));
	};
	public Integer docValuesMaxOrd(){
		// Default is 128 plus 128 per GB, with the extra capped at 40960: 2.8 GB gives 486.
		return getInt("ydb.docvalues.max.ords",128+(int)Math.min(128*YDB_GBCOUNT(),1024*40));
	};
	public String GroupJoinString(){/*组合的聚合分隔符号*/
		return "@";
	};
	public String GroupJoinTagString(){/*组合的聚合标签*/
		return "m";
	};
	public Integer defaultCrossMaxLimit(){/*聚合查询默认返回多少行*/
		return getInt("ydb.groupby.maxgroups",10010);
	};
	public Integer PreRefetch(){/*利用近似排序的时候多查询排序区间*/
		return getInt("ydb.prerefetch.rows",50);
	};
	/**
	 * Core accessors: a missing key returns the default, and any present value is turned into text
	 * and parsed. A non-numeric value therefore throws NumberFormatException to the caller instead
	 * of falling back.
	 */
	public int getInt(String key,int defaut){Object v=getStormconf().get(key);if(v==null) return defaut;return Integer.parseInt(String.valueOf(v));};
	public double getDouble(String key,double defaut){Object v=getStormconf().get(key);if(v==null) return defaut;return Double.parseDouble(String.valueOf(v));};
	/**
	 * Returns the value's text form; the default applies only when the key is absent.
	 */
	public String getString(String key,String defaut){Object v=getStormconf().get(key);if(v==null) return defaut;return String.valueOf(v);};
	public long getLong(String key,long defaut){Object v=getStormconf().get(key);if(v==null) return defaut;return Long.parseLong(String.valueOf(v));};
}
