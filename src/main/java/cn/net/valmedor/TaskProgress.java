package cn.net.valmedor;

import org.apache.log4j.Logger;

/**
 * What a long job (such as YdbSqlWait's wait for an asynchronous SQL) is doing now, and since when.
 */
public class TaskProgress {
	private static Logger LOG = Logger.getLogger("zalsaza.TaskProgress");

	public final String name;
	private volatile String status = "init";
	private volatile long updateTs = System.currentTimeMillis();

	public TaskProgress(String name) {
		this.name = name;
	}

	public void updateStatus(String status) {
		this.status = status;
		this.updateTs = System.currentTimeMillis();
		LOG.info(name + ":" + status);
	}

	@Override
	public String toString() {
		return name + ":" + status + "@" + updateTs;
	}
}
