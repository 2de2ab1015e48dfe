/*
 * Builds and caches per-table index schemas and keeps counts of the SQL used to warm them. Table
 * schemas are read from file system paths through the shared pool in Lazy. The pool is asked for
 * values under keys that include the purge counter schemaIndex, so after purger later lookups use
 * new keys. System tables use a schema built from a column expression via INSTANCEYA100. When no
 * path loads, the fallback schema is returned and then turned into an IOException. Warm-up SQL
 * counts live in per-table access-ordered maps guarded by one static lock, and getWarmList reads
 * back the three most used sets.
 */
package org.apache.solr.schema;

import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.valmedor.CacheConfig;
import cn.net.valmedor.CachePathResolver;
import cn.net.valmedor.CreateSqlValidator;
import cn.net.valmedor.ObjectCache;
import cn.net.valmedor.SolrSchemaBuilder;
import cn.net.valmedor.SqlStatLogger;
import cn.net.valmedor.TableInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import lombok.SneakyThrows;

import net.sf.jsqlparser_javacc.JSQLParserException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.util.Version;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.util.DOMUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * <p>
 * IndexSchema contains information about the valid fields in an index
 * and the types of those fields.
 * </p>
 */
public abstract class IndexSchema {

  public static Logger LOG = LoggerFactory.getLogger(IndexSchema.class);

 
   public static final String LUCENE_MATCH_VERSION_PARAM = "luceneMatchVersion";


  public abstract IndexSchema getRawIndexSchema();


		/**
		 * Counts how often a set of warm-up SQL strings is seen. Blank entries, ones containing
		 * '*', and ones over 1024 characters are dropped, and the remaining list, in order, is the
		 * map key. The first put stores 0 and each repeat adds 1, so a list seen three times holds
		 * 2. The read and increment run under warmCacheObj so concurrent callers don't lose
		 * counts.
		 */
		public void updateWarm(String[] warm) {
			if (UniqConfig.INSTANCE().isAutoWarmForbid() ){
				return;
			}
			if (warm == null || warm.length == 0)
				return;
			final  List<String> list=new ArrayList<String>(warm.length);
			for (String il : warm) {
				if (il == null || il.trim().length() == 0)
					continue;
				if (il.indexOf("*") >= 0) // select *
					continue;
				// sql too long!
				if (il.length() >1024)
					continue;
				list.add(il);
			}
			// If every entry was dropped nothing is recorded, so an empty list never becomes a
			// key.
			if (list.size() == 0)
				return;
			synchronized (warmCacheObj) {
				Long count = getCacheMap().get(list);
				count = count == null ? 0L : count + 1;
				getCacheMap().put(list, count);
			}
		}




		/**
		 * Returns this table's warm map from AUTOWARM, or builds a new one and stores it there.
		 * The map is access-ordered and drops its least recently used list once it holds more than
		 * cachesize lists. A table name of "nonset" skips both the lookup and the store. Both
		 * callers here hold warmCacheObj, since this get-then-put is not atomic by itself.
		 */
		public LinkedHashMap<List<String>, Long > getCacheMap() {
			// String.valueOf turns a null table name into "null", so the equals checks below
			// cannot throw.
			String tbl=String.valueOf(getTableName());
			LinkedHashMap<List<String>, Long> cache = null;
			if (!tbl.equals("nonset") ){
			  cache=IndexSchema.Lazy.LAZY().AUTOWARM.get(tbl);
			}
			if (cache == null)
			  cache =  	new LinkedHashMap<List<String>, Long>(4, LOADFACTOR, true) {
					      private static final long serialVersionUID = 1L;
					    	@Override
								protected boolean removeEldestEntry(
										java.util.Map.Entry<List<String>, Long> eldest) {
							 
								return size() > cachesize;
							}
	
				};
				
					
			if (!tbl.equals("nonset") ){
				 IndexSchema.Lazy.LAZY().AUTOWARM.put(tbl, cache);
				}
			return cache;
			
		}




		
		/**
		 * Returns up to three warm lists with the highest counts, highest first, in an
		 * insertion-ordered map. For counts {A=5, B=2, C=9, D=1} the result is C, A, B. Entries
		 * are copied under warmCacheObj before sorting so updateWarm can't change them mid-sort.
		 * When warming is forbidden the empty map is returned.
		 */
		public LinkedHashMap<List<String>,Long> getWarmList(){
			LinkedHashMap<List<String>, Long> rtn = new LinkedHashMap<List<String>, Long>();
			

			if (UniqConfig.INSTANCE().isAutoWarmForbid()){
		
				return rtn;
			}	
			StringBuffer logsb = new StringBuffer();
			logsb.append("getWarmList ");
			synchronized (warmCacheObj) {

				logsb.append("warmCache:size:" +getCacheMap().size()).append(" ").append( getCacheMap().toString() );
				List<Map.Entry<List<String>, Long>> clist = new ArrayList<Map.Entry<List<String>, Long>>(getCacheMap().entrySet () ); 
				Collections.sort(clist,new Comparator<Map.Entry<List<String>, Long>>() {
			        //降序排序
			        public int compare(Map.Entry<List<String>, Long> o1,
			                Map.Entry<List<String>, Long> o2) {
			            return o2.getValue().compareTo(o1.getValue());
			        }
			         
			    }); 
				
				int i=0;
				for (Map.Entry<List<String>, Long> it : clist) {
					rtn.put(it.getKey(), it.getValue());
					i++;
					if (i>=3){
						break;
					}
				}
			}
			
			logsb.append(" rtn:size:" +rtn.size()).append(" ").append( rtn.toString() );
			LOG.info(logsb.toString());
			return rtn;
		}
		
		
        /**
         * Bound on lists per warm map, read once when this schema object is created.
         */
        int cachesize = UniqConfig.INSTANCE().AutoWarmCacheSize();
    	private float LOADFACTOR = 0.75f;
    	/**
    	 * Static, so a single lock serializes warm-map reads and updates for every table.
    	 */
    	private static Object warmCacheObj=new Object();
    	
    	static public int getSize(){
       		return IndexSchema.Lazy.LAZY().POOL.getSize();
       	}
   /**
    * Generation counter placed in each schema cache key; purger bumps it and records when, and
    * INSTANCE uses that time to pick its retry pace.
    */
   static	public AtomicLong schemaIndex=new AtomicLong(0l);
   static	public AtomicLong schemaIndexLastTs=new AtomicLong(0l);	
   
  static public void purger() {
	  schemaIndex.incrementAndGet();
	  schemaIndexLastTs.set(  MillisecondClock.CLOCK.now() );

  }

	static public String SYSTEM_TABLE_PREFIX="y_system_";	
	/**
	 * True when any path contains SYSTEM_TABLE_PREFIX after its first character. Null entries
	 * become "null" and don't match; an empty array returns false.
	 */
	public static boolean isSystem(String[] paths) {
		for (String  is : paths) {
			is=String.valueOf(is);
			if (is.indexOf(SYSTEM_TABLE_PREFIX)>0){
				return true;
			}
		}
	    return false;		
	}	   
	@SneakyThrows
	public static boolean exists(TableInfo ti) {
		String[] skipm = ti.getPaths();
		if (isSystem(skipm)) {
			return true;
		}
	     
		for (String is : skipm) {
			Path p = new Path(is);
			LOG.info("INSTANCE IndexSchema exists ");
			long now=MillisecondClock.CLOCK.now();
			if (HadoopUtil
					.getFs(UniqConfig.INSTANCE().getConfCache()).exists(p))
				return true;
		}
		return false;
	}



	
	/**
	 * Asks the shared pool for exists under a key of a tag, the path list and the current
	 * schemaIndex, so after purger the check runs under a new key. The two numbers passed with the
	 * result are two and ten minutes in milliseconds.
	 */
	public static boolean existsCache(final TableInfo ti) throws IOException {
		
		final List	list = Arrays.asList("schemeExistsCache", Arrays.asList( ti.getPaths()),schemaIndex.get());
		return (boolean)AsyncGet.async(IndexSchema.Lazy.LAZY().POOL,list, new Callable<AsyncValue>() {
			@Override
			public AsyncValue call() {
				return new AsyncValue(IndexSchema.exists(ti), 2*60*1000, 10*60*1000);
			}

	        });  	     
		
		
		
	}

	  /**
	   * Loads the schema for a table named y_system_ydb with no paths and prints YdbmultiValued
	   * for its log_all field.
	   */
	  public static void main(String[] args) {

		  IndexSchema schema = INSTANCE(CachePathResolver.createTableInfo("y_system_ydb", new String[0]));	  
		  SchemaField it = schema.getField("log_all");
		  System.out.println(SolrSchemaBuilder.YdbmultiValued(it));

	  }

	/**
	 * Returns a delegate whose factory loads the table's schema from its paths; system tables use
	 * the SYSTEM_SCHEMA expression instead.
	 */
	public static IndexSchema INSTANCE(final TableInfo ti) {

		final String[] skipm = ti.getPaths();
		if (isSystem(skipm)) {
			return INSTANCEYA100(SqlStatLogger.SYSTEM_SCHEMA);

		}

		IndexSchemaDeligate.createImpl ff = new IndexSchemaDeligate.createImpl() {
			@Override
			@SneakyThrows
			public IndexSchema create() {
			
				


				final List	list = Arrays.asList("IndexSchemalist", Arrays.asList(skipm),schemaIndex.get());
			
			    IndexSchema ins=(IndexSchema)AsyncGet.async(IndexSchema.Lazy.LAZY().POOL,list, new Callable<AsyncValue>() {
					@Override
					public AsyncValue call() throws Exception {

						// Retry pace: 15 rounds with 1000 ms sleeps, or 5 rounds with 200 ms
						// sleeps when the last purge is more than five minutes (300000 ms) old.
						int retry=15;
						long sleep=1000l;
						long now=MillisecondClock.CLOCK.now();	
						if(now-schemaIndexLastTs.get()>5*60*1000l){
						  retry=5;
						  sleep=200;	
						}
						boolean schemalast=false;
					
						for (int i = 0; i < retry; i++) {
							for (String is : skipm) {
								try {

									Path p = new Path(is);
									LOG.info("INSTANCE IndexSchema begin " + list.toString()  );
									long now0=MillisecondClock.CLOCK.now();									
									FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE()
											.getConfCache());
									if (!fs.exists(p)) {
										
										// A missing path whose CachePathResolver form exists sets
										// schemalast, which makes each later round wait the longer
										// sleep instead of 100 ms.
										if (fs.exists(CachePathResolver.resolve(p))) {
											LOG.info("INSTANCE IndexSchema schemalast found " +i+","+is+","+ list.toString()  );
											schemalast=true;
										}

										LOG.info("INSTANCE IndexSchema can`t found " +i+","+is+","+ list.toString()  );
										continue;
									}
									// The first path that exists and parses wins; later paths in
									// that round are not tried.
									IndexSchemaImpl rtn = new IndexSchemaImpl(ti.getName(),
											Utils.pathToString(p), new InputSource(fs
											        .open(p)));

									long now2=MillisecondClock.CLOCK.now();
									LOG.info("INSTANCE IndexSchema " +i+","+ list.toString()  +","+(now2-now0));
									// Cache time is spread between one and two times
									// indexSchemaCachesecs; with 60 seconds it lands between 60000
									// and 120000 ms.
									long timeout = 1000L * UniqConfig.INSTANCE().indexSchemaCachesecs();
									return new AsyncValue(rtn,
											(long) (timeout + (Math.random() * timeout))
											);
								} catch (Throwable e) {
									// A failure on one path is logged and the next path or round
									// is tried.
									LOG.info("INSTANCE IndexSchema " +i+","+is+","+ list.toString(),e);
								}
							}
							if (schemalast)							
							  Thread.sleep(sleep);
							else 
							  Thread.sleep(100l);
						}
						// After every round fails, the FALLBACK_SCHEMA is returned with the
						// two-minute and ten-minute values.
						return new AsyncValue(INSTANCEYA100(SqlStatLogger.FALLBACK_SCHEMA),2*60*1000,10*60*1000);
					}
		        });
			    // The exception is thrown undeclared through @SneakyThrows, so callers never get
			    // the fallback as a real table schema.
			    if (ins!=null && (ins.getFieldOrNull(SqlStatLogger.FALLBACK_MARKER_FIELD)!=null) ){
			    	// the fallback schema is used when no schema file could be loaded
			    	throw new IOException(" schema error ,"+list.toString()  );
			    	
			    }
			    return ins;
			    
			}




		};

		return new IndexSchemaDeligate(ff);
	}




	/**
	 * Builds a schema straight from a column expression, with no pool lookup. The expression is
	 * wrapped as a create table statement and validated; the text CreateSqlValidator writes into
	 * retExp is what gets parsed, as UTF-8 bytes. A parser error becomes an IOException.
	 */
	public static IndexSchema INSTANCEYA100NonCache(final String exp) {
		IndexSchemaDeligate.createImpl ff = new IndexSchemaDeligate.createImpl() {
			@Override
			@SneakyThrows
			public IndexSchema create() {

			
				ByteArrayOutputStream outArray = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(outArray);
				StringBuffer retExp=new StringBuffer();
				try {
					CreateSqlValidator.validate("create table ya100writer(" + exp + ")",retExp);
				} catch (JSQLParserException e) {
					throw new IOException(e);
				}
				
				byte[] expbuf = retExp.toString().getBytes("utf-8");
				out.write(expbuf, 0, expbuf.length);
				out.close();
				ByteArrayInputStream inArray = new ByteArrayInputStream(
						outArray.toByteArray(), 0, outArray.size());

				DataInputStream in = new DataInputStream(inArray);
				// Name and version come from the CRC32 of the raw expression, taken with the
				// platform default charset, so equal expressions give equal names such as
				// "ya100_nonset_" plus the checksum.
				CRC32 crc32 = new CRC32();
				crc32.update(exp.getBytes());
				IndexSchemaImpl rtn = new IndexSchemaImpl("ya100_nonset_"+String.valueOf( crc32.getValue() ), String.valueOf( crc32.getValue() ), new InputSource(
						in));

				in.close();
				return rtn;
			}




		};

		return new IndexSchemaDeligate(ff);
	}
	/**
	 * Pooled form of INSTANCEYA100NonCache, keyed by tag, expression and schemaIndex; the pooled
	 * value is itself a delegate, with the same spread expiry as INSTANCE.
	 */
	public static IndexSchema INSTANCEYA100(final String exp) {
		IndexSchemaDeligate.createImpl ff = new IndexSchemaDeligate.createImpl() {
			@SneakyThrows
			public IndexSchema create() {
				


				final List	list = Arrays.asList("ya100schema", exp,schemaIndex.get());
				return (IndexSchema)AsyncGet.async(IndexSchema.Lazy.LAZY().POOL,list, new Callable<AsyncValue>() {
					@Override
					public AsyncValue call() {
						


						LOG.info("INSTANCE IndexSchema begin " + list.toString()  );
						long timeout = 1000L * UniqConfig.INSTANCE().indexSchemaCachesecs();
						return new AsyncValue(INSTANCEYA100NonCache(exp),
								(long) (timeout + (Math.random() * timeout)));
					}
		        });
					


			}

		};

		return new IndexSchemaDeligate(ff);
	}

    public abstract String getTableName();
    public abstract ArrayList<String> getFieldNamelist();

	public abstract float getVersion();

	public abstract Analyzer getIndexAnalyzer();


	/**
   * Returns the query Analyzer used for this index
   */
	public abstract Analyzer getQueryAnalyzer() ;

  /** Name of the default search field specified in the schema file */
  public abstract String getDefaultSearchFieldName() ;

  public abstract String getQueryParserDefaultOperator();
  
  /** 
   * Get the {@link org.apache.solr.schema.SchemaField} for the given field name.
   * @param fieldName The name of the field
   * @return The {@link org.apache.solr.schema.SchemaField}
   */
  public abstract SchemaField getField(String fieldName);

  /** Returns the SchemaField if it exists, else null */
  public abstract SchemaField getFieldOrNull(String fieldName);



  public abstract FieldType getFieldType(String fieldName) ;
  public abstract FieldType getFieldTypeNoEx(String fieldName) ;

  public abstract Version getDefaultLuceneMatchVersion();

  /** FieldTypePluginLoader reads the analyzer classes through it. */
  public abstract SolrResourceLoader getResourceLoader();


  

  /** Helper method for working with IndexSchemaFactory when it isn't clear what kind of IndexSchema
   * should be used.
   *
   * @return the similarityFactory specified in the schema file, or null if
   * none was specified in the schema.
   */  
  static SimilarityFactory readSimilarity(SolrResourceLoader loader, Node node) {
    if (node==null) {
      return null;
    } else {
      SimilarityFactory similarityFactory;
      final String classArg = ((Element) node).getAttribute("class");
      // Short class names are resolved with the search.similarities. package passed to
      // loader.newInstance.
      final Object obj = loader.newInstance(classArg, Object.class, "search.similarities.");
      if (obj instanceof SimilarityFactory) {
        // configure a factory, get a similarity back
        final NamedList args = DOMUtil.childNodesToNamedList(node);
        // The class attribute is added back so the factory's params see it along with the child
        // elements.
        args.add("class",classArg);
        SolrParams params = SolrParams.toSolrParams(args);
        similarityFactory = (SimilarityFactory)obj;
        similarityFactory.init(params);
      } else {
        // just like always, assume it's a Similarity and get a ClassCastException - reasonable error handling
        similarityFactory = new SimilarityFactory() {
          @Override
          public Similarity getSimilarity() {
            return (Similarity)obj;
          }
        };
      }
      return similarityFactory;
    }
  }

	/**
	 * Holds the shared schema pool and the per-table warm maps; one instance is created on the
	 * first LAZY call, under LOCK, and reused afterwards.
	 */
	final public static class Lazy {
		AsyncGet.CachePoolTimer POOL =  new AsyncGet.CachePoolTimer(4, UniqConfig.INSTANCE()
				.SchemaCacheSize(), UniqConfig.INSTANCE()
				.SchemaCacheSecs(), 60 * 60,"IndexSchema");
	
	
	
		/**
		 * Per-table warm maps keyed by table name, filled through getCacheMap.
		 */
		ObjectCache<Object ,LinkedHashMap<List<String>, Long>> AUTOWARM = 
					new ObjectCache<Object,LinkedHashMap<List<String>,Long>>( UniqConfig.INSTANCE()
		                         .AutoWarmCacheTimecacheSize() , CacheConfig.getInstance().scheduler,UniqConfig.INSTANCE().AutoWarmBIGTimeout(), 3,null,null );
		private static   Object LOCK=new Object();
	
		private static  IndexSchema.Lazy lazyInstance=null;
	
		static public final  IndexSchema.Lazy LAZY(){
		     synchronized (LOCK) {
		    	 if (lazyInstance==null){
		    		 lazyInstance=new IndexSchema.Lazy();
		    	 }
		    	 return lazyInstance;
	       }
		}
	}
}
