/*
 * Provides an in-memory StormClusterState for a single node. Supervisor records, ydb worker and
 * master heartbeats, master malloc info and per-partition task heartbeats are kept in
 * ConcurrentHashMaps. Every other operation throws the shared notsupport exception. Writers put by
 * id, so the last write for an id wins. Readers get by id (null when absent) or copy values into a
 * new list, so later puts do not change lists already returned. Nothing outlives the instance.
 */
package com.alipay.bluewhale.core.cluster;

import com.alipay.bluewhale.core.callback.RunnableCallback;
import com.alipay.bluewhale.core.daemon.supervisor.SupervisorInfo;
import com.alipay.bluewhale.core.task.common.Assignment;
import com.alipay.bluewhale.core.task.common.TaskInfo;
import com.alipay.bluewhale.core.task.error.TaskError;
import com.alipay.bluewhale.core.task.heartbeat.TaskHeartbeat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class YdbSingleNodeClusterState implements StormClusterState {

	/**
	 * One instance is thrown by every unsupported method; its stack trace is filled in when this
	 * object is created, so it points at construction, not at the failing call.
	 */
	RuntimeException notsupport=new RuntimeException("single node does not support");
	
	@Override
	public List<String> assignments(RunnableCallback callback) {
		throw notsupport;
	}

	@Override
	public Assignment assignment_info(String storm_id, RunnableCallback callback) {
		throw notsupport;
	}

	@Override
	public void set_assignment(String topology_id, Assignment info) {
		throw notsupport;
	}

	@Override
	public List<String> active_storms() {
		throw notsupport;
	}

	@Override
	public StormBase storm_base(String storm_id, RunnableCallback callback) {
		throw notsupport;
	}

	@Override
	public void activate_storm(String storm_id, StormBase storm_base) {
		throw notsupport;
	}

	@Override
	public void update_storm(String storm_id, StormStatus new_elems) {
		throw notsupport;
	}

	@Override
	public void remove_storm_base(String storm_id) {
		throw notsupport;
	}

	@Override
	public void remove_storm(String topologyId) {
		throw notsupport;
	}

	@Override
	public List<Integer> task_ids(String storm_id) {
		throw notsupport;
	}

	@Override
	public void set_task(String storm_id, int taskId, TaskInfo info) {
		throw notsupport;
	}

	@Override
	public TaskInfo task_info(String storm_id, int taskId) {
		throw notsupport;
	}

	@Override
	public List<String> task_storms() {
		throw notsupport;
	}

	@Override
	public void setup_heartbeats(String storm_id) {
		throw notsupport;
	}

	@Override
	public void teardown_heartbeats(String storm_id) {
		throw notsupport;
	}

	@Override
	public List<String> heartbeat_storms() {
		throw notsupport;
	}

	@Override
	public List<String> heartbeat_tasks(String storm_id) {
		throw notsupport;
	}

	@Override
	public TaskHeartbeat task_heartbeat(String storm_id, int task_id) {
		throw notsupport;
	}

	@Override
	public void task_heartbeat(String storm_id, int task_id,
			TaskHeartbeat info) {
		throw notsupport;
	}

	@Override
	public void remove_task_heartbeat(String storm_id, int taskId) {
		throw notsupport;
	}
	
	/**
	 * Supervisor id to its latest SupervisorInfo, written only by supervisor_heartbeat.
	 */
	ConcurrentHashMap<String,SupervisorInfo> sups=new ConcurrentHashMap<String,SupervisorInfo>();

	@Override
	public List<String> supervisors(RunnableCallback callback) {
		// Returns a copy of the ids, in no defined order; an empty list when no supervisor has
		// reported.
		return new ArrayList<>(sups.keySet());
	}

	@Override
	public SupervisorInfo supervisor_info(String supervisor_id) {
		return sups.get(supervisor_id);
	}

	@Override
	public void supervisor_heartbeat(String supervisor_id, SupervisorInfo info) {
		sups.put(supervisor_id, info);
	}

	@Override
	public void teardown_task_errors(String topologyId) {
		throw notsupport;
	}

	@Override
	public List<String> task_error_storms() {
		throw notsupport;
	}

	@Override
	public void report_task_error(String topologyId, int taskId,
			Throwable error) {
		throw notsupport;
	}

	@Override
	public List<TaskError> task_errors(String topologyId, int taskId) {
		throw notsupport;
	}

	/**
	 * No connection is held, so there is nothing to release.
	 */
	@Override
	public void disconnect() {
		
	}

	@Override
	public List<String> drpcs(RunnableCallback callback) {
		throw notsupport;
	}

	/**
	 * Master heartbeats keyed by id; ydb_master_heartbeat writes master_work and master_monitor
	 * together, and master_malloc is written separately by ydb_master_malloc_heartbeat.
	 */
	ConcurrentHashMap<String,YdbWorkInfo> master_work=new ConcurrentHashMap<String,YdbWorkInfo>();
	ConcurrentHashMap<String,YdbMonitorInfo> master_monitor=new ConcurrentHashMap<String,YdbMonitorInfo>();
	ConcurrentHashMap<Integer,YdbWorkMallocInfo> master_malloc=new ConcurrentHashMap<Integer,YdbWorkMallocInfo>();
	
	/**
	 * Worker-side maps; work and monitor are filled by ydb_work_heartbeat and read back as lists.
	 */
	ConcurrentHashMap<String,YdbWorkInfo> work=new ConcurrentHashMap<String,YdbWorkInfo>();
	ConcurrentHashMap<String,YdbMonitorInfo> monitor=new ConcurrentHashMap<String,YdbMonitorInfo>();
	ConcurrentHashMap<Integer,YdbWorkMallocInfo> malloc=new ConcurrentHashMap<Integer,YdbWorkMallocInfo>();

	@Override
	public void ydb_work_heartbeat(String id, YdbWorkInfo info, YdbMonitorInfo monitorInfo) {
		// The two puts are not atomic as a pair, so a reader may briefly see a new work entry next
		// to the previous monitor entry.
		work.put(id, info);
		monitor.put(id, monitorInfo);
	}

	@Override
	public void ydb_master_heartbeat(String id, YdbWorkInfo info, YdbMonitorInfo monitorInfo) {
		master_work.put(id, info);
		master_monitor.put(id, monitorInfo);
	}

	@Override
	public void ydb_master_malloc_heartbeat(Integer id, YdbWorkMallocInfo info) {
		master_malloc.put(id, info);
	}

	@Override
	public YdbWorkMallocInfo ydb_master_malloc_heartbeat_index(Integer id) {
		return master_malloc.get(id);
	}

	@Override
	public YdbWorkInfo ydb_master_heartbeat(String id) {
		return master_work.get(id);
	}

	@Override
	public List<YdbWorkInfo> ydb_workList() {
		return new ArrayList<YdbWorkInfo>(work.values());
	}
	
	@Override
	public YdbMonitorInfo ydb_master_heartbeat_monitor(String id) {
		return master_monitor.get(id);
	}

	@Override
	public List<YdbMonitorInfo> ydb_workList_monitor() {
		return new ArrayList<YdbMonitorInfo>(monitor.values());
	}

	/**
	 * Partition id to (worker index to that worker's latest YdbTaskInfo).
	 */
	ConcurrentHashMap<String,ConcurrentHashMap<Integer,YdbTaskInfo>> higoids=new ConcurrentHashMap<String,ConcurrentHashMap<Integer,YdbTaskInfo>> ();
	@Override
	public void higo_heartbeat(String partionid, Integer worker, YdbTaskInfo heartbeat) {
		// The lock keeps inner-map creation and removal in higo_remove_task from racing with this
		// put; getIdsMap takes the same monitor again, which Java allows because monitors are
		// reentrant.
		synchronized(higoids)
		{
			ConcurrentHashMap<Integer,YdbTaskInfo> map=getIdsMap(partionid);
			map.put(worker, heartbeat);
		}
	}


	/**
	 * Creates and registers an empty map on first lookup, so even read-only callers such as
	 * higo_ids and higo_info leave an entry for an unknown partition.
	 */
	public ConcurrentHashMap<Integer,YdbTaskInfo> getIdsMap(String partionid) {
		synchronized(higoids)
		{
			ConcurrentHashMap<Integer,YdbTaskInfo> map=higoids.get(partionid);
			if(map==null)
			{
				map=new ConcurrentHashMap<Integer,YdbTaskInfo>();
				higoids.put(partionid, map);
			}
			return map;
		}
	}

	@Override
	public List<Integer> higo_ids(String partionid) {
		
		// Copies the keys outside the lock; ConcurrentHashMap iteration is weakly consistent, so
		// ids added concurrently may or may not appear.
		ConcurrentHashMap<Integer,YdbTaskInfo> map=getIdsMap(partionid);
		return new ArrayList<Integer>(map.keySet());
	}


	@Override
	public void higo_remove_task(String partionid, Integer workerId) {
		synchronized(higoids)
		{
			// Uses get rather than getIdsMap so that removing from an unknown partition does not
			// create an entry.
			ConcurrentHashMap<Integer,YdbTaskInfo> map=higoids.get(partionid);
			if(map!=null)
			{
				map.remove(workerId);
				// Dropping the emptied map means a later lookup starts from a fresh empty map.
				if(map.size()==0)
				{
					higoids.remove(partionid);
				}
			}
		}
	}

	@Override
	public YdbTaskInfo higo_info(String partionid, int index) {
		ConcurrentHashMap<Integer,YdbTaskInfo> map=getIdsMap(partionid);
		// The int index is boxed to an Integer key; the result is null when no worker with that
		// index has reported.
		return map.get(index);
	}
	
	@Override
	public void higo_remove(String partionid)
	{
		throw notsupport;
	}

	@Override
	public List<String> higo_tableList() {
		throw notsupport;
	}

	@Override
	public List<Integer> higo_base(String tableName) {
		throw notsupport;
	}

}
