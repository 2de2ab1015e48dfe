/*
 * Starts one import thread per configured reader. Each constructor takes the reader names from
 * ydb.reader.list, split on commas, or uses "default" when that setting is unset. It adds
 * "ydb_syslog" when system logging is on, and it keeps the config, task id and task count that the
 * reader tasks read. start builds and launches the threads only on its first call.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.UniqConfigKv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YdbDataReceiverServer {

    public static Logger logger = LoggerFactory.getLogger("zalsaza.YdbDataReceiverServer");

    private Thread[] nextTuple=null ;
    String[] readers ={"default"};

    ConfigKVget conf;
    int taskid;
    int tasksCount;
    @SuppressWarnings("rawtypes")
    public YdbDataReceiverServer(int taskId, int tasksCount) {
        // This constructor reads the global storm config, while the other one wraps the map it is
        // given.
        this.conf = UniqConfig.INSTANCE().getStormconf();
        this.taskid = taskId;
        this.tasksCount = tasksCount;
 		Object setreaders=this.conf.get("ydb.reader.list");
 		ArrayList<String> list=new ArrayList<String>();
 		if(setreaders!=null){
			
			// Names are not trimmed, so "a, b" yields a reader named " b".
			list.addAll(Arrays.asList(String.valueOf(setreaders).split(",")));
		}else{
			list.add("default");
		}

    	if(UniqConfig.INSTANCE().ydbSystemLog()){
    		list.add("ydb_syslog");
    	}
		this.readers=list.toArray(new String[list.size()]);
		
    	logger.info("readerlist:"+Arrays.toString(this.readers));
    }

    @SuppressWarnings("rawtypes")
    public YdbDataReceiverServer(Map storm_conf, int taskId, int tasksCount) {
        this.conf = new UniqConfigKv.HashMapKVget(storm_conf);
        this.taskid = taskId;
        this.tasksCount = tasksCount;

        Object setreaders=storm_conf.get("ydb.reader.list");
 		ArrayList<String> list=new ArrayList<String>();
 		if(setreaders!=null){

			list.addAll(Arrays.asList(String.valueOf(setreaders).split(",")));
		}else{
			list.add("default");
		}

    	if(UniqConfig.INSTANCE().ydbSystemLog()){
    		list.add("ydb_syslog");
    	}
		this.readers=list.toArray(new String[list.size()]);

    	logger.info("readerlist:"+Arrays.toString(this.readers));
    }

    private Object startLock = new Object();
    public void start() {
       // The lock and the null check together ensure that concurrent or repeated calls start the
       // threads only once.
       synchronized (startLock){

           if(this.nextTuple==null){
               this.nextTuple=new Thread[this.readers.length];
               for(int i=0;i<this.readers.length;++i){
                   // Every reader thread gets the same name.
                   this.nextTuple[i]=new Thread(createReaderTask(this.readers[i]),"YdbDataReceiverServer_nextTuple");
                   this.nextTuple[i].setPriority(Thread.NORM_PRIORITY);
                   this.nextTuple[i].start();
               }
           }
       }
    }
    private Runnable createReaderTask(String cluster){
        return new YdbReaderTask(this,cluster);
    }

}
