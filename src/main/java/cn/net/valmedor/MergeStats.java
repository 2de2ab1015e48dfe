/*
 * Running totals filled by MergeTask.merge; error records the failure that ended it.
 */
package cn.net.valmedor;

import java.util.concurrent.atomic.AtomicReference;

public class MergeStats{
	public int maxCount = 0;
	public int numDocs = 0;
	public long latestTs = -2;
	AtomicReference<Throwable> error = new AtomicReference<Throwable>();

}
