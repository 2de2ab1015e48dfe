/*
 * Static setup steps that register the Spark adapter and then initialize components from a Hadoop
 * JobConf, either for record reading or for the topology.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.handle.adapter.SparkAdapter;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class InitInputFormat {

	private static Logger LOG = Logger.getLogger("zalsaza.InitInputformat");

	  public static void initRecordReader(InputSplit split, JobConf job, Reporter reporter ) {
		  
		  LOG.info("getRecordReader:" + split);
		 
			SparkAdapter.registerSpark();
			
		  RecordReaderInitializer.init(job);
		  
	  }

		public static void initTopology(JobConf job,int execTime  ) {
			
			SparkAdapter.registerSpark();
			
			ConfigInitializer.init(job);
			ExecutorStats.init(job);
			int numExecuter = ExecutorStats.getNumExecutors(job);
			int numCores= ExecutorStats.getNumCores(job);
			// Task count is executors times cores, so 4 executors with 8 cores give 32; worker
			// count is the executor count. Both are stored in job before UniqConfig is initialized
			// from it.
			job.setInt("ydb.topoplgy.task.count", numExecuter *numCores   );
			job.setInt("ydb.topoplgy.worker.count", numExecuter  );
			
			LOG.info("ya100  heartbeat execute "+ "numExecuter:"+numExecuter+ ",numCores:"+numCores );
			UniqConfig.initByHadoopConf(job);
			
			
			
			TaskInitializer.init(job, false);
			
		}
		
}
