/*
 * Hadoop mapred output committer whose job and task hooks only log the call, and which never moves
 * or deletes any output.
 */
package cn.net.valmedor;

import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapred.OutputCommitter;
import org.apache.hadoop.mapred.TaskAttemptContext;
import org.apache.log4j.Logger;

public class NullOutputCommitter extends OutputCommitter {
    private static Logger logger =Logger.getLogger("zalsaza."+NullOutputCommitter.class.getSimpleName());

    public void setupJob(JobContext jobContext) {
        logger.info("NullOutputCommitter setupJob");
    }

    public void setupTask(TaskAttemptContext taskContext) { logger.info("NullOutputCommitter setupTask");}

    /**
     * Returning false tells the framework that a task has nothing to commit, so commitTask is not
     * invoked for it.
     */
    public boolean needsTaskCommit(TaskAttemptContext taskContext) {
        logger.info("NullOutputCommitter needsTaskCommit");
        return false;
    }

    public void commitTask(TaskAttemptContext taskContext) {
        logger.info("NullOutputCommitter commitTask");
    }

    public void abortTask(TaskAttemptContext taskContext) {
        logger.info("NullOutputCommitter abortTask");
    }
}
