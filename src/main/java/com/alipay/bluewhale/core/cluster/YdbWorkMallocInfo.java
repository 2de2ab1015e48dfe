package com.alipay.bluewhale.core.cluster;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.io.Serializable;
import java.net.UnknownHostException;

/**
 * Serializable record of which process holds an executor index, kept by the master
 * (ydb_master_malloc_heartbeat): the process (ip, pid), when it last claimed the index and the
 * version of the claim. Values are read once, at construction.
 */
public class YdbWorkMallocInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Integer indexId;
	public final long version;
	public final String localip;
	public final String processId;
	public final long times;

	public YdbWorkMallocInfo(Integer indexId, long version) throws UnknownHostException {
		this.indexId = indexId;
		this.version = version;
		this.localip = YdbWorkInfo.localIp();
		this.processId = YdbWorkInfo.pid();
		this.times = MillisecondClock.CLOCK.now();
	}

	@Override
	public String toString() {
		return "index:" + indexId + ",version:" + version + ",IP:" + localip + ",pid:" + processId + ",times:" + times;
	}
}
