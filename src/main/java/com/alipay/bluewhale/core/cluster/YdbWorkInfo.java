package com.alipay.bluewhale.core.cluster;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serializable address card of one ydb process, as sent in the worker and master heartbeats of the
 * cluster state: where it listens (localip:port), which process it is and which executor index it
 * serves. Host and time values are read once, at construction; YdbMonitorInfo carries the
 * statistics that go with it.
 */
public class YdbWorkInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String localip;
	public Integer port;
	public Long times;
	public Long startTimes;
	public String hostname;
	public final Integer execId;
	public final Integer indexId;
	public ArrayList<Integer> tasklist;
	public String processId = pid();
	public String memInfo;

	/**
	 * Throws UnknownHostException if the local host name cannot be resolved. tasklist is kept by
	 * reference.
	 */
	public YdbWorkInfo(Integer port, ArrayList<Integer> tasklist, Integer execId, Integer indexId, Long lastStartTime) throws UnknownHostException {
		this.port = port;
		this.tasklist = tasklist;
		this.execId = execId;
		this.indexId = indexId;
		this.localip = localIp();
		this.hostname = hostname();
		this.times = MillisecondClock.CLOCK.now();
		this.startTimes = lastStartTime;
		this.memInfo = MemInfo.getInfo(1024 * 1024);
	}

	@Override
	public String toString() {
		return "IP:" + localip + ", ydb端口" + port + ", 心跳" + stamp(times) + ", 启动" + stamp(startTimes)
				+ ", 域名" + hostname + ", task列表:" + tasklist + ",execid:" + execId + "@" + indexId + " <br>内存信息:" + memInfo + ", pid:" + processId;
	}

	/** A time as a 14-digit stamp (yyyyMMddHHmmss); null stays "null". */
	static String stamp(Long ts) {
		return ts == null ? "null" : new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(ts));
	}

	/**
	 * The log form, lines split by "<br>".
	 */
	public String toYa100String() {
		return new StringBuilder("IP:").append(localip)
				.append(",hostname:").append(hostname)
				.append(", port").append(port)
				.append(" <br>yyyymmmddd:").append(stamp(times))
				.append(",start").append(stamp(startTimes))
				.append("<br>memInfo:").append(memInfo)
				.append(", pid:").append(processId)
				.append(",execid:").append(execId).append("@").append(indexId)
				.append(",tasklist:").append(tasklist)
				.toString();
	}

	/** This process's id, from the runtime name "pid@hostname". */
	final static public String pid() {
		String name = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
		return name.substring(0, name.indexOf('@'));
	}

	final static public String hostname() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName() + "";
	}

	final static public String localIp() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostAddress() + "";
	}
}
