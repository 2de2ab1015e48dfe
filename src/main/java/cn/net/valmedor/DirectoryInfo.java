/*
 * Ties one Lucene Directory to its schema, name, normalized path and a random per-instance uuid.
 * It owns a lazily created IndexSearcherRef that is shared under a private lock. deleteByQuery
 * opens its own IndexWriter, commits the deletes, then reopens that shared reference. A
 * transaction id lives in a "txid" file inside the directory; it is read on first access and
 * cached until writeTxid persists it. When the object is garbage-collected, finalize hands any
 * created reference to a background pool to be closed.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.Utils;

import com.alipay.bluewhale.core.utils.FinalizeThreads;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryInfo
{
  public static Logger LOG = LoggerFactory.getLogger("zalsaza.DirectoryInfo");

  private final IndexSchema schema;
  private final Directory directory;
  private final String name   ;
  
  private  String uuid = UUID.randomUUID().toString();
  
  public String path ;
  public IndexSchema getSchema() {
	return schema;
}
  public DirectoryInfo(String path0,String name0,IndexSchema  schema0,Directory directory0) {
	  this.path=Utils.pathToString ( new Path(path0));
	this.name=name0;
	  this.schema = schema0  ;
	  this.directory = directory0;
	}
  public Directory getDirectory() {
	return directory;
}
  public long createTime =    MillisecondClock.CLOCK.now();
  
public StorageType storageType  = StorageType.file       ; 
 

/**
 * Sentinel meaning the txid file has not been read yet; getTxid replaces it on its first call.
 */
private static long UNSET_TXID = -6L;
  public  long txid =UNSET_TXID;
	 

  
  private Object lock = new Object();
  private  IndexSearcherRef writer  = null;


public  String getName() {
	return name;
}

public void closeWriter() {
	  
	  synchronized (lock) {
		  if(writer != null) {
			  writer.close();
		  }
		   
	  }
}

@Override
protected void finalize() throws Throwable {
	try{
		super.finalize();
		LOG.info("finalize "+name);
		
		IndexSearcherRef writer0 = null;
		 
		 synchronized (lock) {
			 
			 if(writer != null) {
				 writer0 = writer;
				 writer =null;
			 }
			 
		 }
		 
		 if(writer0 != null) {
			 // Closing runs on the pool rather than on the finalizer thread.
			 FinalizeThreads.getPool().execute(new FinalizeTask(DirectoryInfo.this,writer0));
		 }
		 
		 
	}catch (Throwable e) {
		throw e;
	}
	
}

   
public   IndexSearcherRef getWriter() {
	
	return getOrCreateWriter();
}


  public  IndexSearcherRef getOrCreateWriter( ) {
    synchronized(lock) {
      if( writer == null) {
      
        writer =new    IndexSearcherRef(uuid, path, directory, name,schema );
        
        
      }
      return writer;
    }
  }
  
  
  public void deleteByQuery( Query ... query) throws IOException { 
	  // Returns without deleting anything when the health check fails.
	  if(! DirectoryHealthCheck.checkDirectoryWithRetry(true,  getSchema(),this ) ) {
		  return;
	  }
	  
	  
	  // The shared reference is created first so it exists for the reopen after the commit.
	  IndexSearcherRef writer = getOrCreateWriter();
	   
    IndexWriterConfig conf = new IndexWriterConfig( getSchema().getIndexAnalyzer() );
    conf.setOpenMode(OpenMode.CREATE_OR_APPEND );
    Ya100Codes.setCodes(conf, getSchema().getTableName());
    
    
    IndexWriter w = new IndexWriter(getDirectory(), conf);
    boolean ok = false;
    try {
    
    LOG.info("deleteByQuery begin :" +getName() + "\t"+ Arrays.toString(query)  +"\t"+   w.numDocs()+"\t"+w.maxDoc());
    w.deleteDocuments(query);
    w.commit();
    LOG.info("deleteByQuery end:" + getName() + "\t"+ Arrays.toString(query)  +"\t"+   w.numDocs()+"\t"+w.maxDoc());
    ok = true;
    } finally {
      // If delete or commit throws, the uncommitted changes are rolled back and the exception
      // propagates, so the reopen is skipped.
      if (!ok) {
        w.rollback();
      }
    }
    
    w.close();
    
    
    
    
    writer.reopen();
    
  }



public void updateTxid(long txid0) {
	// Only moves forward. The stored value is loaded first if it has not been read yet.
	this.txid=Math.max(getTxid(), txid0 );
}
public long getTxid() {
	
	// Only the first call touches the directory. A missing, unreadable or unparsable file counts
	// as 0, and that 0 is cached as well.
	if(this.txid != UNSET_TXID) {
		return this.txid;
	} else {
		//first read;
		long ret =0 ;
		if( hasTxidFile()) {
			try {
				IndexInput input =  directory.openInput("txid", IOContext.DEFAULT);
				try {
					ret =Long.parseLong(  input.readString() );
				} finally {
					input.close();
				}
			}catch (FileNotFoundException e) {
				LOG.info("####readTxid "+name  + " not found" );
				ret=0;
			} catch (Throwable e) {
				LOG.info("####readTxid "+name    ,e );
				ret=0;
			}
			
		}  
		
		this.txid = ret;
		return ret;
	}
}



public boolean hasTxidFile( ) {
	try {
		String[] files = directory.listAll();
		
		if(files != null) {
			for (String f : files) {
				if(f.equals("txid")) {
					return true;
				}
			}
		}
	} catch (Throwable e) {
		// ignore
	}
	return  false;
	
}

public void writeTxid( ) throws IOException {
	try {
		if(hasTxidFile()) {
			directory.deleteFile("txid");
		} 
	} catch (Throwable e) {
		// ignore
	}
	// Only a positive txid is written. With 0 or the unset sentinel the old file is only removed,
	// so a later fresh read yields 0.
	if(this.txid > 0) {
		IndexOutput 	ret = directory.createOutput("txid", IOContext.DEFAULT);
		
		try {
			ret.writeString( String.valueOf(   this.txid) );
		} finally {
			ret.close();
		}
	}
}



/**
 * Sums the sizes of all files in the directory. A file whose length lookup fails is logged and
 * left out, and a failed listing is logged and gives 0.
 */
public Long   getTotalFileLength(  ) {
	Long ret = 0L;
	 try {
		String[] files = directory.listAll();
		if(files != null) {
			for (String f : files) {
				try {
				ret += directory.fileLength(f);
				 
				}
				catch (Throwable e) {
					LOG.error("getfilelen:" + directory.toString(),e );
				}
			}
		} else {
			return 0L;
		}
	} catch (Throwable e) {
		LOG.error("filelength",e );
	}
	return ret;
}
    
}
