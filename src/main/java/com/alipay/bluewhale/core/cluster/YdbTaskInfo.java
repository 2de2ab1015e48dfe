/*
 * Carries one task's heartbeat: host address and name, port, heartbeat and start times, memory
 * text, pid, a freshly generated worker UUID, and a shard id to ShardStat map. The constructor
 * fills everything at creation. toString and partioninfo render HTML summaries, and uuidInfo
 * checks a given id against the stored UUID.
 */
package com.alipay.bluewhale.core.cluster;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.valmedor.UuidGenerator;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.HashMap;

import lombok.SneakyThrows;

public class YdbTaskInfo implements Serializable{
	static String[] readable=new String[]{"b","kb","mb","gb","tb"};
    private static final long serialVersionUID = 1L;
    public String localip;
    public Integer port;
    public Long times;
    public Long startTimes;
    public String hostname;
    public String workerUUID;
	public int taskIndex;
	
	
	public static class ShardStat implements Serializable{
		public int shardCount;
		@Override
		public String toString()
		{
			double d=shardCount;
			for(String s:readable)
			{
				if(d/1024.0<1.0)
				{
					return d+"("+s+")";
				}
				d=d/1024.0;
			}
			return d+"(tb)";
		}
	}

	
	
	@Override
	public String toString() {
		// When partionCount is empty, a fixed placeholder label is shown instead of the map.
		return "<b>workerId:"+workerUUID+" TaskId:"+taskIndex+" 分区数:"+this.partionCount.size()+"</b><br> "+ ""+this.getWorkerHostInfo()+"  <br>"+this.getTimeInfo()+ "<br> " + " 内存信息="+memInfo+"<br> "   +" "+
		(this.partionCount.size()>0?this.partionCount:"无分区心跳") + "" ;
	}

	public String partioninfo(String shardid)
	{
		// An unknown shardid prints as "null", because HashMap.get returns null.
		return "<b>workerId:"+workerUUID+" TaskId:"+taskIndex+" 分区数:"+this.partionCount.size()+"</b><br> "+ ""+this.getWorkerHostInfo()+"  <br>"+this.getTimeInfo()+ "<br> " + " 内存信息="+memInfo+"<br> "   +shardid+"="+this.partionCount.get(shardid) + "" ;
	}
	
	
	/**
	 * Returns true for a null uuid and otherwise true only when it equals workerUUID.
	 */
	public boolean  uuidInfo(String uuid)
	{
		boolean   eq=true;
		if(uuid!=null)
		{ 
			if(this.getUuid().equals(uuid))
			{ 
				eq=true;
			}
			else{
				eq=false;
			}
		}	
		return eq;
	}
	
	
	
	public String getTimeInfo()
	{
		String s1=Utils.toReadableTime(times);
		String s2=Utils.toReadableTime(startTimes);
		return "心跳"+s1+", 启动"+s2+"";
	}
	
	public Long getTimes()
	{
		return this.times;
	}

	public String getWorkerHostInfo() {
		return "域名:"+hostname+"("+localip+":"+port+"),pid:"+processId;
	}

	public String getUuid() {
		return this.workerUUID;
	}
	
	public HashMap<String,ShardStat>  partionCount=
	 new HashMap<String,ShardStat>();
	
	
	public String memInfo=MemInfo.getInfo(1024*1024);
	public String processId=pid();
	
	final private static String pid()
	{
		java.lang.management.RuntimeMXBean runtime = java.lang.management.ManagementFactory.getRuntimeMXBean();
	    String name = runtime.getName(); // format: "pid@hostname"
	    return name.substring(0, name.indexOf('@')); 
	}

	@SneakyThrows
	public YdbTaskInfo(int taskIndex,Integer port,HashMap<String,ShardStat> partionCount,Long lastStartTime){
		this.taskIndex=taskIndex;
		this.partionCount=partionCount;
		
		this.localip=InetAddress.getLocalHost().getHostAddress();
		this.port=port;
		this.times=MillisecondClock.CLOCK.now();
		this.startTimes=lastStartTime;
		this.hostname=InetAddress.getLocalHost().getHostName()+"";
		this.memInfo=MemInfo.getInfo(1024*1024);
		
		// Each construction draws a new UUID, so two heartbeats from the same task never share a
		// workerUUID.
		workerUUID=UuidGenerator.generate(); 
	}
}
