/*
 * Checks that an index directory can be opened for reading by opening and at once closing a
 * reader. When clue mode is on and a schema is given, it also opens and closes a writer that uses
 * the table's codecs. checkDirectoryWithRetry wraps this check and turns any failure into a
 * logged, reported false result.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeSqlWarnExceptions;

import java.io.IOException;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryHealthCheck {
	
	public static Logger log = LoggerFactory.getLogger("zalsaza.RealTimeDirectorHealthCheck");

	public static void checkDirectory(boolean useClue,IndexSchema schema,DirectoryInfo d) throws IOException{
		log.info("checkDirectory:"+d.toString());
		DirectoryReader reader = DirectoryReader.open(d.getDirectory());
		reader.close();
		
		if(useClue && schema != null)
		{
			IndexWriterConfig iwc = new IndexWriterConfig(schema.getIndexAnalyzer());
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);


			Ya100Codes.setCodes(iwc, schema.getTableName());
			IndexWriter writer = new IndexWriter(d.getDirectory(), iwc);


			writer.close();
		}
	}
	
	public static boolean checkDirectoryWithRetry(boolean useClue,IndexSchema schema,DirectoryInfo d)
	{
		// A null directory counts as healthy. The loop bound allows a single attempt, so the
		// result is false after the first Throwable.
		if( d ==  null) return true;
		boolean success = false;
		for(int i=0;i<1;i++)
		{
			try {
				checkDirectory(useClue,schema,d);
				success = true;
				break;
			}catch(Throwable e)
			{
				log.error("checkDirectory:"+d.toString(), e);
				HeartBeatRunTimeSqlWarnExceptions.reportException("checkDirectory",new Exception(String.valueOf(d.getName()), e));
				if(i>0)
				{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						;
					}
				}
			}
		}

		return success;
	}
	

}
