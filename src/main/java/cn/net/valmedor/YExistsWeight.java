/*
 * Builds, for one leaf, the set of documents matching any of the query's rows. In "term" mode each
 * row's chosen column becomes an indexed term on the field named by condition; small row sets are
 * searched as one disjunction of term queries, larger ones through a regex query whose custom
 * implementation gets a map of the indexed values. Otherwise condition is a query template filled
 * per row, parsed, and searched in batches of disjunctions. Hits from every search are OR'ed into
 * one returned bit set.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.ParamsUitls;
import cn.net.zalsaza.ydb.core.util.QueryList;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.sandbox.queries.regex.RegexQuery;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RandomAccessWeight;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.schema.FieldType;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocSetCollectorNonFilter;

class YExistsWeight extends RandomAccessWeight {
  final YExistsQuery query;

  
  YExistsWeight(YExistsQuery query,Query parent){
    super(parent);
    this.query=query;
  }



	@Override
	protected Bits getMatchingDocs(LeafReaderContext context) throws IOException {
		final LeafReader reader = context.reader();
		// A searcher over this leaf alone keeps hit ids leaf-relative, matching the bit set sized
		// to maxDoc.
		IndexSearcher searcher = new IndexSearcher(reader);

		int maxdoc = reader.maxDoc();
		int cnt = 0;
		BitDocSet matchs = new BitDocSet(new FixedBitSet(maxdoc));
		// Caps the batch searches only in the template branch.
		long maxloop=UniqConfig.INSTANCE().BroadCastConditionBatchMaxLoop();
		if (query.cmdType.equals("term")) {
			BooleanQuery query2= new BooleanQuery();
			int perCnt = 0;

			String conditionlocal = query.condition;
			
			FieldType ft=query.schema.getFieldType(conditionlocal);

			// In term mode chooseIndex is a single column number; parseInt throws if it isn't one.
			int columnIndex = Integer.parseInt(query.chooseIndex);
			int batchSize = UniqConfig.INSTANCE().BroadCastConditionBatch();
			// With batchSize 500, 499 rows use one boolean query and 500 rows use the map path.
			// Lucene's BooleanQuery rejects more clauses than its maximum clause count.
			if(query.rows.size() < batchSize){
				for (Object[] row : query.rows) {
					perCnt++;
					// A null column value becomes the text "null" through String.valueOf.
					Term t = new Term(conditionlocal, ft.readableToIndexed(String.valueOf(row[columnIndex]))   );
					TermQuery q = new TermQuery(t);
					query2.add(q, Occur.SHOULD);					
				}
				// No rows means no search, and cnt stays 0.
				if (query2.getClauses().length > 0) {
					cnt++;
					DocSetCollectorNonFilter dsc = new DocSetCollectorNonFilter(ParamsUitls.maxSmallSizeFix(maxdoc), maxdoc);
					searcher.search(query2, dsc);
					dsc.getDocSet().addAllTo(matchs);
					query2= new BooleanQuery();
				}
			}else{
				// many rows: match the field's terms against a map of the indexed values
				AtomicLong matchcnt=new AtomicLong(0);
				long starttime=MillisecondClock.CLOCK.now();
                // BytesRef compares by content, so duplicate values collapse and the logged size
                // can be below the row count; all entries share one marker value.
                HashMap<BytesRef,Object>  matchMap=new HashMap<BytesRef,Object>(query.rows.size());
                Object matchVal=new Object();
                 for (Object[] row : query.rows) {
                	String indexed = ft.readableToIndexed(String.valueOf(row[columnIndex]));
				    matchMap.put(new BytesRef(indexed), matchVal);
				 }
				CountingMapMatcher cmp= new CountingMapMatcher(this,matchcnt,matchMap);
				 RegexQuery regexQuery=new RegexQuery(new Term(conditionlocal, ""));
				 
				 regexQuery.setRegexImplementation(new FixedRegexCapabilities(this, cmp));
				 // costtime covers only building the map; totaltime below also includes the
				 // search.
				 long costtime=MillisecondClock.CLOCK.now()-starttime;
				 DocSetCollectorNonFilter dsc1 = new DocSetCollectorNonFilter(ParamsUitls.maxSmallSizeFix(maxdoc), maxdoc);
				 
				 searcher.search(regexQuery, dsc1);
				 dsc1.getDocSet().addAllTo(matchs);
				 long totaltime=MillisecondClock.CLOCK.now()-starttime;
				 YExistsQuery.log.info("regquery:"+costtime+"@"+totaltime+",size:"+matchMap.size()+"@"+matchcnt.get());

			}

		} else {

			BooleanQuery query2 = new BooleanQuery();
			int batchSize = UniqConfig.INSTANCE().BroadCastConditionQueryBatch();

			int perCnt = 0;

			// Every match of the configured parameter regex becomes %s; any other % in the
			// condition is then read by String.format as a format specifier.
			String qr=query.condition.replaceAll(UniqConfig.INSTANCE().YbroadCastParams(), "%s");
			// chooseIndex "0,2" gives breaks [0,2]; parseInt rejects surrounding spaces.
			String[] columnIndexTexts=query.chooseIndex.split(",");
			int[] breaks=new int[columnIndexTexts.length];
			for(int z=0;z<breaks.length;z++){
				 breaks[z]=Integer.parseInt(columnIndexTexts[z]);
				}
				Object[] objValss=new Object[columnIndexTexts.length];
			int fillCnt=0;
			for (Object[] row : query.rows) {
				perCnt++;
				String qrr=YExistsQuery.formatCondition(row, breaks, objValss, qr);
			    fillCnt++;
			    // Only the first two formatted queries are logged.
			    if(fillCnt<3){
                    YExistsQuery.log.info("fillIndex:"+qrr);			    	
			    }
				// Rows with a missing or blank value, or that fail to parse below, add no clause
				// but still count toward perCnt.
				if(qrr==null){
					YExistsQuery.log.info("fillSolrQueryIndex:"+"strquery:"+"null"+",queryCmd:"+qr+","+Arrays.toString(row));
					HeartBeatRunTimeWarnExceptions.reportException("fillSolrQueryIndex", "queryCmd:"+qr+","+Arrays.toString(row));
				}else {
				   try{
					    query2.add(  QueryList.getQuery( qrr, query.schema), Occur.SHOULD);
				   }catch( Throwable t){
					   YExistsQuery.log.info("fillSolrQueryIndex:"+"strquery:"+qrr+",queryCmd:"+qr+","+Arrays.toString(row),t);
					   HeartBeatRunTimeWarnExceptions.reportException("fillSolrQueryIndex", new RuntimeException("strquery:"+qrr+",queryCmd:"+qr+","+Arrays.toString(row), t));
				   }
				}
				// A batch is searched each time perCnt exceeds batchSize, that is every batchSize + 1
				// rows. With batchSize = 100, searches run after rows 101 and 202.
				if (perCnt <= batchSize) {
					continue;
				}

				cnt++;
				perCnt = 0;
				DocSetCollectorNonFilter dsc = new DocSetCollectorNonFilter(ParamsUitls.maxSmallSizeFix(maxdoc), maxdoc);
				searcher.search(query2, dsc);
				dsc.getDocSet().addAllTo(matchs);
				query2 = new BooleanQuery();
				// With maxloop 3 the loop stops after the fourth batch search; later rows are
				// never searched, and query2 was just emptied, so the final block below does
				// nothing.
				if(cnt>maxloop){
					break;
				}

			}
			// Searches the rows left after the last full batch.
			if (query2.getClauses().length > 0) {
				cnt++;
				DocSetCollectorNonFilter dsc = new DocSetCollectorNonFilter(ParamsUitls.maxSmallSizeFix(maxdoc), maxdoc);
				searcher.search(query2, dsc);
				dsc.getDocSet().addAllTo(matchs);
				query2 = new BooleanQuery();
			}

		}

		YExistsQuery.log.info( "cnt:" + cnt);

		return matchs.getBits();

	}


  @Override
  public String toString() {
    return "weight(" + query + ")";
  }

}
