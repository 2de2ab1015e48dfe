/*
 * Declares the cluster-state operations that YdbSingleNodeClusterState provides, grouped by the
 * record they handle: assignments, storm bases, task records, task heartbeats, supervisors, task
 * errors, and the ydb worker, master, allocation and higo records. A read and a write of the same
 * record often share one name and differ only in their arguments, as with task_heartbeat and
 * ydb_master_heartbeat.
 */
package com.alipay.bluewhale.core.cluster;

import com.alipay.bluewhale.core.callback.RunnableCallback;
import com.alipay.bluewhale.core.daemon.supervisor.SupervisorInfo;
import com.alipay.bluewhale.core.task.common.Assignment;
import com.alipay.bluewhale.core.task.common.TaskInfo;
import com.alipay.bluewhale.core.task.error.TaskError;
import com.alipay.bluewhale.core.task.heartbeat.TaskHeartbeat;

import java.util.List;

/**
 * Stand-in for the cluster-state interface of the maker's Storm fork: the methods
 * YdbSingleNodeClusterState implements. It names the project's own Ydb* heartbeat types, so it is
 * built with them here rather than in stubs/ (which is compiled before them).
 */
public interface StormClusterState {
	/**
	 * Every method here that takes a RunnableCallback returns a value; no method with a void
	 * result takes a callback.
	 */
	List<String> assignments(RunnableCallback callback);
	Assignment assignment_info(String storm_id, RunnableCallback callback);
	void set_assignment(String topology_id, Assignment info);

	List<String> active_storms();
	StormBase storm_base(String storm_id, RunnableCallback callback);
	void activate_storm(String storm_id, StormBase storm_base);
	void update_storm(String storm_id, StormStatus new_elems);
	void remove_storm_base(String storm_id);
	void remove_storm(String topologyId);

	List<Integer> task_ids(String storm_id);
	void set_task(String storm_id, int taskId, TaskInfo info);
	TaskInfo task_info(String storm_id, int taskId);
	List<String> task_storms();

	void setup_heartbeats(String storm_id);
	void teardown_heartbeats(String storm_id);
	List<String> heartbeat_storms();
	List<String> heartbeat_tasks(String storm_id);
	/**
	 * Overloaded by arity: the two-argument form returns a TaskHeartbeat, and the form with an
	 * info argument returns nothing.
	 */
	TaskHeartbeat task_heartbeat(String storm_id, int task_id);
	void task_heartbeat(String storm_id, int task_id, TaskHeartbeat info);
	void remove_task_heartbeat(String storm_id, int taskId);

	List<String> supervisors(RunnableCallback callback);
	SupervisorInfo supervisor_info(String supervisor_id);
	void supervisor_heartbeat(String supervisor_id, SupervisorInfo info);

	void teardown_task_errors(String topologyId);
	List<String> task_error_storms();
	void report_task_error(String topologyId, int taskId, Throwable error);
	List<TaskError> task_errors(String topologyId, int taskId);

	void disconnect();
	List<String> drpcs(RunnableCallback callback);

	/**
	 * The worker and master heartbeats carry a YdbWorkInfo, whose host, pid, memory and time
	 * values were read when it was built, so a stored heartbeat shows the sender as of that
	 * moment. The single-argument ydb_master_heartbeat and ydb_master_heartbeat_monitor are typed
	 * to give back the two parts separately.
	 */
	void ydb_work_heartbeat(String id, YdbWorkInfo info, YdbMonitorInfo monitorInfo);
	void ydb_master_heartbeat(String id, YdbWorkInfo info, YdbMonitorInfo monitorInfo);
	/**
	 * Allocation records are keyed by an Integer, the same type as YdbWorkMallocInfo.indexId.
	 */
	void ydb_master_malloc_heartbeat(Integer id, YdbWorkMallocInfo info);
	YdbWorkMallocInfo ydb_master_malloc_heartbeat_index(Integer id);
	YdbWorkInfo ydb_master_heartbeat(String id);
	List<YdbWorkInfo> ydb_workList();
	YdbMonitorInfo ydb_master_heartbeat_monitor(String id);
	List<YdbMonitorInfo> ydb_workList_monitor();

	/**
	 * Higo records are keyed by a partition string plus an Integer worker; higo_info takes a
	 * primitive int index instead, so a null cannot be passed to it.
	 */
	void higo_heartbeat(String partionid, Integer worker, YdbTaskInfo heartbeat);
	List<Integer> higo_ids(String partionid);
	void higo_remove_task(String partionid, Integer workerId);
	YdbTaskInfo higo_info(String partionid, int index);
	void higo_remove(String partionid);
	List<String> higo_tableList();
	List<Integer> higo_base(String tableName);
}
