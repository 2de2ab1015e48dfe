/*
 * Computes a per-shard group-by top-N over a document set and merges such results across shards.
 * computeGroupByTopN reads the group and value fields, aggregates a count and value aggregates per
 * group, keeps the best offset+limit groups in a priority queue and returns a map with count,
 * doccount and list entries. Grouping takes a term-walk path for one field when possible,
 * otherwise a document scan into hash maps. mergeResults merges aggregators that share key values
 * across shard maps. mergeOverlayResult instead replaces entries with matching ones from a second
 * result. A process-wide cache keeps leaf reader arrays under a path-plus-parameter key.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;
import cn.net.zalsaza.ydb.json.JSONArray;
import cn.net.zalsaza.ydb.utils.ArrayListMap;
import cn.net.zalsaza.ydb.utils.EncodeUtils;
import cn.net.zalsaza.ydb.utils.GroupByMap;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;

public class GroupByTopN {
	private static Logger logger = Logger.getLogger("zalsaza.GroupbyTopN");
	
	/**
	 * Number of reader arrays currently held in the shared cache.
	 */
	public static int getCacheSize(){
		return GroupByTopNCacheHolder.getInstance().cache.size();
	}
 	
 	
	/**
	 * The key is the normalized core path, '@' and the mdrill.crc.key.set value. getReaders builds
	 * its key from mdrill.crc.key.get, so a hit needs both parameters to carry the same value for
	 * the same core.
	 */
	public static void putReaders(String _core,SolrParams params,YdbLeafReader[] dvs){
		GroupByTopNCacheHolder.getInstance().cache.put(Utils.pathToString(new Path(_core)) + "@"+params.get("mdrill.crc.key.set"), dvs);
	}
    
    public static YdbLeafReader[] getReaders(String _core,SolrParams params){
		YdbLeafReader[] re = GroupByTopNCacheHolder.getInstance().cache.get(Utils.pathToString(new Path(_core)) + "@"+params.get("mdrill.crc.key.get"));
        return re;
	}
 	
	/**
	 * Rebuilds a typed result from a map whose list holds Aggregators in object-array form. The
	 * count and doccount entries go to their counter constructors.
	 */
	public static GroupByTopNResult parseResult(HashMap<String, Object> mapreduceResult){
		GroupByTopNResult re = new GroupByTopNResult();
		
		re.recordCount = new GroupbyUniqCounter((Object[])mapreduceResult.get("count"));
   	   	re.topRecordCount = new TopNRecordCount((Object[])mapreduceResult.get("doccount"));
   	   	Object[] list = (Object[])mapreduceResult.get("list");
	   	re.list = new ArrayList<Aggregator>();
	   	for(Object ob:list){
	   		re.list.add(new Aggregator((Object[])ob));
	   	}
		
		return re;
	}
	
	/**
	 * Builds one string per list entry by encoding each group value with EncodeUtils and joining
	 * them with the configured join string. This is the format parseGroupKey splits and decodes
	 * again.
	 */
	public static String[] buildGroupKeys(HashMap<String, Object> mapreduceResult){
		Object[] list = (Object[])mapreduceResult.get("list");
		ArrayList<String> result = new ArrayList<String>();
   	   	for(Object ob:list){
   	   		Aggregator agg = new Aggregator((Object[])ob);
   	   		Object[] key = agg.getGroupValues();
   	   		StringBuffer re = new StringBuffer();
    		String add = "";
    		for(int i=0;i<key.length;i++){
    			re.append(add);
    			re.append(EncodeUtils.encode(key[i]));
    			// The separator starts empty, so no join string comes before the first value;
    			// values a and b give encode(a), join string, encode(b).
    			add = UniqConfig.INSTANCE().GroupJoinString();
    		}
    		result.add(re.toString());
   	   	}
		return result.toArray(new String[result.size()]);
	}
   	  
   /**
    * An entry from topNresult replaces the mapreduceResult entry with equal key values. topNresult
    * entries whose key is absent from mapreduceResult never reach the output. The count and
    * doccount entries come from mapreduceResult only.
    */
   public static HashMap<String, Object> mergeOverlayResult(HashMap<String, Object> mapreduceResult,HashMap<String, Object> topNresult
		      ,SolrParams solrParams , IndexSchema schema){
 		  // ArrayKey wraps the key value array so that lookups match on the key values.
 		  HashMap<ArrayKey, Aggregator> extrMap = new HashMap<ArrayKey, Aggregator>();
 		  Object[] objs = (Object[])topNresult.get("list");
 		  for(Object ob:objs){
 			Aggregator agg = new Aggregator((Object[])ob);
 			extrMap.put(new ArrayKey(agg.getKeyValues()), agg);
 		  }
 		  
 		  int offset = solrParams.getInt("facet.cross.offset", 0);
	      int limit = solrParams.getInt("facet.cross.limit", 100);
	      // The queue keeps offset+limit entries, because the first offset entries are skipped
	      // after sorting.
	      int suggestion_limit = offset + limit;
	      String[] groupby = solrParams.getParams("facet.field");
	      String[] valuescol = solrParams.getParams("facet.cross.fl");
	      GroupbySortParser sortParser = new GroupbySortParser(solrParams, schema, groupby, valuescol);
	      
	      // The reversed comparator puts the entry that mergeSorter orders last at the head, so
	      // polling evicts it. Math.max keeps the capacity at least 1 because PriorityQueue
	      // rejects a zero initial capacity.
	      PriorityQueue topN = new PriorityQueue(Math.max(suggestion_limit, 1), Collections.reverseOrder(sortParser.mergeSorter));

	      GroupbyUniqCounter uniqRecordCount = new GroupbyUniqCounter((Object[])mapreduceResult.get("count"));
	      TopNRecordCount topnRecordCount = new TopNRecordCount((Object[])mapreduceResult.get("doccount"));
	      
	      objs = (Object[])mapreduceResult.get("list");
	      for(Object ob:objs){
	  		Aggregator agg = new Aggregator((Object[])ob);
	  		if(extrMap.containsKey(new ArrayKey(agg.getKeyValues()))){
	  			agg = extrMap.get(new ArrayKey(agg.getKeyValues()));
	  		}
	  		 
	  		 // The queue fills to offset+limit first. After that a candidate enters only when
	  		 // compareEntries(head, candidate) is positive. It is added before polling, so the
	  		 // size returns to the limit.
	  		 if (topN.size() < suggestion_limit) {
	    			 topN.add(agg);
	    		 } else  {
	    			 if (sortParser.mergeSorter.compareEntries((Aggregator) topN.peek(), agg) > 0) {
	    				 topN.add(agg);
	    				 topN.poll();
	    			 }
	    		 }
	  	  }
 		 
 		  ArrayList topEntries = new ArrayList(topN.size());
          topEntries.addAll(topN);
          // The queue holds no sorted order, so the entries are copied out and sorted by
          // mergeSorter. With offset 10 and limit 100, at most 110 are kept and the first 10 are
          // skipped, leaving at most 100.
          Collections.sort(topEntries, sortParser.mergeSorter);
          ArrayList<Object> list = new ArrayList<Object>();
          for(int i=offset;i<topEntries.size();i++){
        	  Aggregator key =(Aggregator)topEntries.get(i);
        	  list.add(key.toArray());
          }
          HashMap<String, Object> result = new HashMap<String, Object>();
          result.put("doccount", topnRecordCount.toObjects());
   	      result.put("count", uniqRecordCount.toObjectArray());
   	      result.put("list", list.toArray(new Object[list.size()]));
		  
   	      return result;
   }
    
    
    /**
     * Merges per-shard maps. The unique-group counters and doc counts are merged, and list entries
     * with equal key values are merged into one Aggregator. The best offset+limit are then
     * selected as in mergeOverlayResult.
     */
    public static HashMap<String, Object> mergeResults(List<HashMap<String, Object>> mapreduceResults
    		,SolrParams solrParams , IndexSchema schema){
    	  
    	  int offset = solrParams.getInt("facet.cross.offset", 0);
	      int limit = solrParams.getInt("facet.cross.limit", 100);
	      int suggestion_limit = offset + limit;
	      String[] groupby = solrParams.getParams("facet.field");
	      String[] valuescol = solrParams.getParams("facet.cross.fl");
	      int defaultmax_groups = UniqConfig.INSTANCE().defaultCrossMaxLimit();
	      
		  HashMap<ArrayKey, Aggregator> extrMap = new HashMap<ArrayKey, Aggregator>();   	      
   	      GroupbyUniqCounter uniqRecordCount = new GroupbyUniqCounter();
   	      // The merged unique-group counter is capped at the configured default cross max limit.
   	      uniqRecordCount.setMaxUniqSize(defaultmax_groups);
   	      TopNRecordCount topnRecordCount = new TopNRecordCount();
   	      for(HashMap<String, Object> map:mapreduceResults){
   	    	  uniqRecordCount.mergeFrom(new GroupbyUniqCounter((Object[])map.get("count")));
   	    	  topnRecordCount.merge(new TopNRecordCount((Object[])map.get("doccount")));
   	    	  
   	    	  Object[] objs = (Object[])map.get("list");
   	    	  for(Object ob:objs){
   	    		  Aggregator agg = new Aggregator((Object[])ob);
   	    		  ArrayKey key = new ArrayKey(agg.getKeyValues());
   	    		  Aggregator aggSave = extrMap.get(key);
   	    		  if(aggSave==null){
   	    			  // The first sighting of a key starts from an empty Aggregator, so every
   	    			  // shard's entry, including the first, goes through merge.
   	    			  aggSave = new Aggregator();
   	    			  extrMap.put(key, aggSave);
   	    		  }
   	    		  aggSave.merge(agg);
   	    	  }
   	      }
	      GroupbySortParser sortParser = new GroupbySortParser(solrParams, schema, groupby, valuescol);
	      
	      // Capacity here is offset+limit without the minimum of 1 used in mergeOverlayResult.
	      PriorityQueue topN = new PriorityQueue<Aggregator>(suggestion_limit, Collections.reverseOrder(sortParser.mergeSorter));

		  for (Aggregator agg : extrMap.values()) {
			  if (topN.size() < suggestion_limit) {
				  topN.add(agg);
			  } else {
				  if (sortParser.mergeSorter.compareEntries((Aggregator) topN.peek(), agg) > 0) {
					  topN.add(agg);
					  topN.poll();
				  }
			  }
		  }
          ArrayList topEntries = new ArrayList(topN.size());
          topEntries.addAll(topN);
          Collections.sort(topEntries, sortParser.mergeSorter);
          ArrayList<Object> list = new ArrayList<Object>();
          for(int i=offset;i<topEntries.size();i++){
        	  Aggregator key =(Aggregator)topEntries.get(i);
        	  list.add(key.toArray());
          }
          HashMap<String, Object> result = new HashMap<String, Object>();
   	      result.put("count", uniqRecordCount.toObjectArray());
   	      result.put("doccount", topnRecordCount.toObjects());
   	      result.put("list",  list.toArray(new Object[list.size()]));
   	      
          return result;
     }
     
 
    /**
     * Shard-side computation. Group values in the returned list are formatted strings. doccount
     * starts at docs.size() and also carries a '@'-joined debug message with timings. The timers
     * array may be null.
     */
    public static HashMap<String, Object> computeGroupByTopN(YdbLeafReader reader,SolrParams solrParams
     		  ,IndexSchema schema , DocSet docs
    		  ,String message,String interalTag,long[] timers
     ){
    	BlockStatsUtil.recordDocCount(docs.size());
    	
    	boolean shardDetail = solrParams.getBool("ydb.debug.shard.detail", false);
    	
    	boolean ismdrill = solrParams.getBool("ydb.ismdrill.jdbc.mode", false);
    	long starttime = System.currentTimeMillis();  
		
    	int offset = solrParams.getInt("facet.cross.offset", 0);
		int limit = solrParams.getInt("facet.cross.limit", 100);
		int suggestion_limit = offset + limit;
		
		// The group map capacity comes from the request, defaulting to ShardMaxGroups. In jdbc
		// mode it is defaultCrossMaxLimit plus 100, and the scan stops once that many groups
		// exist.
		int max_groups = solrParams.getInt("ydb.request.groupby.topmaps.maxgroups", UniqConfig.INSTANCE().ShardMaxGroups());
		if(ismdrill){
			max_groups = UniqConfig.INSTANCE().defaultCrossMaxLimit()+100;
		}
		
		// This term count is passed to collectSingleField and to aggregateDocSet on the
		// missing-value and no-group-field paths.
		int singlefield_optimize_cnt = solrParams.getInt("ydb.request.singlefield.term.cnt", 0);
		int singlefield_optimize_bits_cnt = solrParams.getInt("ydb.request.singlefield.bits.cnt", QuickStatDefaults.defaultBitsCount);
		
		int quickstats_bits_optimize_cnt = solrParams.getInt("ydb.request.quickstat.bits.cnt", QuickStatDefaults.defaultBitsCount);
		
		String[] groupby = solrParams.getParams("facet.field");
		String[] valuescol = solrParams.getParams("facet.cross.fl");
		int valuesFieldCount = valuescol.length;
		int defaultmax_groups = UniqConfig.INSTANCE().defaultCrossMaxLimit();
		
		// Optional preselected groups, each in the join-string form that parseGroupKey decodes. A
		// non-empty set switches to a filter accepting only those keys.
		String[] preGroupKeys =  solrParams.getParams("facet.cross.fl.pre");
		if(preGroupKeys==null){
			preGroupKeys =  new String[0];
		}
		
		TopNRecordCount topNRecordCount = new TopNRecordCount(); 
		GroupbyUniqCounter uniqRecordCount = new GroupbyUniqCounter();
		uniqRecordCount.setMaxUniqSize(defaultmax_groups);
		
		// Every document in the set is counted here, even those the jdbc-mode scan may later skip.
		topNRecordCount.addCount(docs.size());
		//get field reader
		int maxDoc = reader.contex.reader().maxDoc();
		       
		// Group-by and value fields share the same leaf reader and request parameters. accessors
		// and singleValueCount drive the paths below.
		MultiFieldReader groupByFields = new MultiFieldReader(groupby, reader.parent, schema, reader , reader.contex.reader() , solrParams);
		MultiFieldReader valueFields = new MultiFieldReader(valuescol, reader.parent, schema, reader ,reader.contex.reader(), solrParams);
		
		GroupbySortParser sortParser = new GroupbySortParser(solrParams,schema,groupby,valuescol);

		HashSet<GroupKey> preGroups = new HashSet<GroupKey>(preGroupKeys.length);
		for(int i=0;i<preGroupKeys.length;i++){
			GroupKey key = parseGroupKey(preGroupKeys[i], groupByFields);
			preGroups.add(key);
		}
		
		// State 1 selects the scan loops that test each key against the filter; state 0 loops skip
		// the test.
		int state = 0;  /* 0:no filter 1:filter pre result */
		GroupKeyFilter keyFilter = new AcceptAllFilter();
		if(preGroups.size()>0){
			keyFilter = new GroupKeySetFilter(preGroups);
			state=1;
		}
		
		// Bounded heap of at most offset+limit Aggregators, with the worst under mergeSorter at
		// the head. Both collectors and the missing-value step add to it and poll it.
		PriorityQueue topN = new PriorityQueue<Aggregator>(suggestion_limit, Collections.reverseOrder(sortParser.mergeSorter));
		
		// Set to 1 only if the term path runs, which then skips the whole document scan.
		int singlefield_optimize_is = 0;

		// The term path needs exactly one group-by field, a bitset document set and more documents
		// than the bit count. If that parameter were 1000, a 500-document set would always use the
		// scan.
		if(singlefield_optimize_is == 0 && groupByFields.fieldCount==1 && docs.size()>singlefield_optimize_bits_cnt) {
			if(docs instanceof BitDocSet){
				ValueAccessor vv = groupByFields.accessors[0];
				DocSet clean = docs;
				// matchs receives every document the collector assigns to a term, which leaves the
				// unassigned remainder in clean.
				BitDocSet matchs = new BitDocSet(new FixedBitSet(maxDoc));
				CrossTermCollector colParser = new CrossTermCollector(groupByFields.fieldCount, vv, keyFilter, valuesFieldCount, clean, matchs, maxDoc, valueFields, reader, schema, quickstats_bits_optimize_cnt, uniqRecordCount, topN, suggestion_limit);
				// When this returns false the scan below handles the whole set and the collector's
				// work is not used.
				boolean isRun = QuickStatDefaults.collectSingleField(schema, groupby[0], reader.contex.reader(),reader.parent.getIndexContext(),colParser, docs, singlefield_optimize_cnt);
				if(isRun){
					singlefield_optimize_is = 1;
					
					// documents not reached by any term form the missing-value group
					clean = clean.andNot(matchs);
					if(clean.size()>0){
						GroupBucket bucket = new GroupBucket(valuesFieldCount);;
						bucket.count+=clean.size();
						// The count is set in any case; value aggregation runs only when
						// single-value value fields exist.
						if(valueFields.singleValueCount>0){	
							AggregateUtils.aggregateDocSet(reader, schema, bucket, clean, valueFields, singlefield_optimize_cnt,quickstats_bits_optimize_cnt);
						}
						String[] strkey = new String[]{DocValues2.MISSING_VALUE_STR};
						uniqRecordCount.addValues(strkey);
						Aggregator aggr = new Aggregator(strkey ,bucket.values,clean.size());
						topN.add(aggr);
						// The same bound as in the collectors keeps topN at offset+limit after
						// this insert.
						if (topN.size() > suggestion_limit) {
							topN.poll();
						}
					}
				}
			}
		} 
		
		
		ValueAccessor[] values = valueFields.accessors;
		ValueAccessor[] gbaccessor = groupByFields.accessors;
		
		if(singlefield_optimize_is == 0){/*如果使用singflecollector成功那么直接忽略以下代码段*/
			GroupByMap localMap2 = null;
			
			// cacheGroups is reused for every document, and the lookups rely on cacheGroupsKey
			// seeing each update. Stored keys must therefore be copies made with GroupKey.copyOf,
			// or later documents would change them.
			Number[] cacheGroups = new Number[groupByFields.fieldCount];
			GroupKey cacheGroupsKey = new GroupKey(cacheGroups);
			
			// Holds up to max_groups buckets. When full it is merged into localMap2, a GroupByMap
			// ordered by crossSorter, and then cleared.
			ArrayListMap saveMap = new ArrayListMap(GroupBucket.class , max_groups);
			
			// There are four loop variants: with or without the key filter (state), and with or
			// without per-document value aggregation. Otherwise they are the same.
			if(groupByFields.singleValueCount != 0){
				if(state ==1 ) {
					DocIterator iter = docs.iterator();
					if(valueFields.singleValueCount == 0){
						for (;iter.hasNext();) {
							int count = iter.nextDoc();
							for(int fid = 0 ; fid <cacheGroups.length;fid++){
								cacheGroups[fid] = gbaccessor[fid].getValue(count);
							}
							if(keyFilter.accept(cacheGroupsKey)){ //filter result 
								GroupBucket aggrr = (GroupBucket)saveMap.get(cacheGroupsKey);
								if(aggrr==null){
									aggrr = new GroupBucket(valuesFieldCount);
									saveMap.put(GroupKey.copyOf(cacheGroups), aggrr);
									aggrr.count+=1;
									// Size is checked only when a new group is inserted, so
									// saveMap never exceeds max_groups.
									if(saveMap.size()>=max_groups){
										// jdbc mode stops at the group limit instead of spilling
										if(ismdrill){
											break;
										}
										if(localMap2==null) {
											localMap2 = new GroupByMap(max_groups ,sortParser.crossSorter);
										}
										// localMap2 is created on the first spill. After merging,
										// saveMap is cleared and refilled with later groups.
										localMap2.merger(saveMap);
										saveMap.clear();
									}
								}else{
									aggrr.count+=1;
								}
							}
						}
					} else {
						for (;iter.hasNext();) {
							int count = iter.nextDoc();
							for(int fid = 0 ; fid <cacheGroups.length;fid++){
								cacheGroups[fid] = gbaccessor[fid].getValue(count);
							}
							if(keyFilter.accept(cacheGroupsKey)){ //filter result 
								GroupBucket aggrr = (GroupBucket)saveMap.get(cacheGroupsKey);
								if(aggrr==null){
									aggrr = new GroupBucket(valuesFieldCount);
									saveMap.put(GroupKey.copyOf(cacheGroups), aggrr);
									aggrr.count+=1;
									// In these variants value fields are aggregated per document,
									// both for a new bucket and for an existing one.
									AggregateUtils.aggregateDoc(aggrr,count, values );
									if(saveMap.size()>=max_groups){
										if(ismdrill){
											break;
										}
										if(localMap2==null) {
											localMap2 = new GroupByMap(max_groups ,sortParser.crossSorter);
										}
										localMap2.merger(saveMap);
										saveMap.clear();
									}
								}else{
									aggrr.count+=1;
									AggregateUtils.aggregateDoc(aggrr,count, values );
								}
							}
						}
					}
				} else {
					DocIterator iter = docs.iterator();
					if(valueFields.singleValueCount == 0){
						for (;iter.hasNext();) {
							int count = iter.nextDoc();
							for(int fid = 0 ; fid <cacheGroups.length;fid++){
								cacheGroups[fid] = gbaccessor[fid].getValue(count);
							}
							GroupBucket aggrr = (GroupBucket)saveMap.get(cacheGroupsKey);
							if(aggrr==null){
								aggrr = new GroupBucket(valuesFieldCount);
								saveMap.put(GroupKey.copyOf(cacheGroups), aggrr);
								aggrr.count+=1;
								if(saveMap.size()>=max_groups){
									if(ismdrill){
										break;
									}
									if(localMap2==null){
										localMap2 = new GroupByMap(max_groups ,sortParser.crossSorter);
									}
									localMap2.merger(saveMap);
									saveMap.clear();
								}
							} else {
								aggrr.count+=1;
							}
						}
					} else {
						for (;iter.hasNext();) {
							int count = iter.nextDoc();
							for(int fid = 0 ; fid <cacheGroups.length;fid++){
								cacheGroups[fid] = gbaccessor[fid].getValue(count);
							}
							GroupBucket aggrr = (GroupBucket)saveMap.get(cacheGroupsKey);
							if(aggrr==null){
								aggrr = new GroupBucket(valuesFieldCount);
								saveMap.put(GroupKey.copyOf(cacheGroups), aggrr);
								aggrr.count+=1;
								AggregateUtils.aggregateDoc(aggrr,count, values );
								if(saveMap.size()>=max_groups){
									if(ismdrill){
										break;
									}
									if(localMap2==null){
										localMap2 = new GroupByMap(max_groups ,sortParser.crossSorter);
									}
									localMap2.merger(saveMap);
									saveMap.clear();
								}
							} else {
								aggrr.count+=1;
								AggregateUtils.aggregateDoc(aggrr,count, values );
							}
						}
					}
				}
			} else if(docs.size()>0){
				// no group values: all documents fall into a single bucket
				GroupBucket bucket = new GroupBucket(valuesFieldCount);
				// The key is a copy of cacheGroups, which is still all nulls because no scan ran
				// in this branch.
				saveMap.put(GroupKey.copyOf(cacheGroups), bucket);
				bucket.count+=docs.size();
				if(valueFields.fieldCount>0){
					AggregateUtils.aggregateDocSet(reader, schema, bucket, docs, valueFields, singlefield_optimize_cnt, quickstats_bits_optimize_cnt);
				}
			}

			// saveMap's remaining buckets go into localMap2 before emitting. On either branch
			// every collected group passes through a collector into topN.
			if(localMap2 != null) {
				localMap2.merger(saveMap);
				localMap2.getMap().each(new GroupMapEntryCollector(groupByFields, uniqRecordCount, topN, suggestion_limit));
                // The debug text is built only when debug is enabled, but it is logged at info
                // level.
                if(logger.isDebugEnabled()){
            	    logger.info("ArrayListMap:"+localMap2.getMap().printDebug());
                }
			} else {
					saveMap.each(new ArrayMapEntryCollector(groupByFields, uniqRecordCount, topN, suggestion_limit));
                    if(logger.isDebugEnabled()){
                	  logger.info("ArrayListMap:"+saveMap.printDebug());
                    }
			}
	
			
		}

		//do mege and sort

          ArrayList topEntries = new ArrayList(topN.size());
          topEntries.addAll(topN);
          // Same slicing as the merge methods: sort by mergeSorter, then drop the first offset
          // entries.
          Collections.sort(topEntries, sortParser.mergeSorter);
          
          
          ArrayList<Object> list = new ArrayList<Object>();
          for(int i=offset;i<topEntries.size();i++){
        	  Aggregator key =(Aggregator)topEntries.get(i);
        	  list.add(key.toArray());
          }
          long endtime  = System.currentTimeMillis();  
	      
		  // Debug fields are joined by '@': message, doc count, unique group count and elapsed
		  // milliseconds. Detail mode adds the tag, the timers and the result list. Otherwise the
		  // tag and timers are added only when more than 5000 ms have passed since timers[0].
		  if(shardDetail){
			  topNRecordCount.addDebugMsg(message+"@"+topNRecordCount.getCount()
	          +"@"+ uniqRecordCount.getCount()
	          +"@"+ (endtime-starttime)
	          +"@"+ interalTag 
	          +"@"+new  JSONArray(Arrays.asList(timers)).toString()
	          +"@"+new  JSONArray(list).toString()
	          );
		  }else if(timers!=null && timers.length>0 && (endtime-timers[0]) > 5000){
			  topNRecordCount.addDebugMsg("notice:"+message+"@"+topNRecordCount.getCount()
	          +"@"+ uniqRecordCount.getCount()
	          +"@"+ (endtime-starttime)
	          +"@"+ interalTag 
	          +"@"+new  JSONArray(Arrays.asList(timers)).toString()
	          );
		  }else{
			  topNRecordCount.addDebugMsg(message+"@"+topNRecordCount.getCount()
	          +"@"+ uniqRecordCount.getCount()
	          +"@"+ (endtime-starttime));
		  }
		  
		  HashMap<String, Object> result = new HashMap<String, Object>();
   	      result.put("count", uniqRecordCount.toObjectArray());
   	      result.put("doccount", topNRecordCount.toObjects());
   	      result.put("list", list.toArray(new Object[list.size()]));
   	      
		  return result;
     }
    
    /**
     * Formats each numeric group value with the accessor at the same position. A value that fails
     * to format is logged and becomes MISSING_VALUE_STR instead of throwing. values must be no
     * longer than the accessor array.
     */
    public static String[] decodeGroupValues(MultiFieldReader groupValues,Number[] values) {
   	    String[] key = new String[values.length];
	    for(int ivv = 0 ; ivv<values.length;ivv++) {
	    	ValueAccessor vv =groupValues.accessors[ivv];
	    	Number v = values[ivv];
   	    	try {
				key[ivv] = vv.formatValue(v);
			} catch (Throwable e) {
				logger.error("tmvalue",e);
				key[ivv]=DocValues2.MISSING_VALUE_STR;
			}
	    }
	    return key;
    }
   
   

	/**
	 * The split uses limit -1 so trailing empty parts are kept, giving two parts for a value
	 * followed by an empty one. The key needs at least one part per group-by field. A part that
	 * fails to parse becomes MISSING_VALUE.
	 */
	private static GroupKey parseGroupKey(String preGroupKey, MultiFieldReader groupByFields) {
		String[] keys = EncodeUtils.decode(preGroupKey.split(UniqConfig.INSTANCE().GroupJoinString(),-1));
		
		Number[] v = new Number[groupByFields.fieldCount];
   		for(int fid = 0 ; fid <v.length;fid++){
   			ValueAccessor vv =groupByFields.accessors[fid];
   			try {
				v[fid] = vv.parseValue(keys[fid]);
			} catch (IOException e) {
				logger.error("makepreGroup is null "+groupByFields.fieldNames[fid]+":"+keys[fid]);
				v[fid] = DocValues2.MISSING_VALUE;
			}
   		}
		return new GroupKey(v);
		
	}
	   
}
