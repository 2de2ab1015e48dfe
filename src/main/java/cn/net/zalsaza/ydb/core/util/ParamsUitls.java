/*
 * Parses Solr filter parameters into a QueryList and evaluates it against one Lucene segment,
 * returning the matches as a DocSet. getQueryList builds the list of required queries plus one
 * excluded query. Search calls Searchfinal, which calls SearchWichCache, which runs
 * SearchWithlimit either directly or through the Lazy.POOL cache, depending on the segment's
 * maxDoc (itself cached in POOLCount). Searchfinal can then cut the result down with a numeric
 * block sort, and Search can cut it further with a block group over a field's term postings; both
 * can add back documents matched by YMatchNullDocsQuery on that field. The two caches are static
 * state shared through the lazily created Lazy singleton.
 */
package cn.net.zalsaza.ydb.core.util;

import lombok.SneakyThrows;
import cn.net.zalsaza.ydb.heartbeat.HeartBeatRunTimeWarnExceptions;
import cn.net.zalsaza.ydb.utils.AsyncGet;
import cn.net.zalsaza.ydb.utils.AsyncGet.AsyncValue;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;
import cn.net.valmedor.BigGroupFilter;
import cn.net.valmedor.BlockStatsUtil;
import cn.net.valmedor.DocSetPostings;
import cn.net.valmedor.IndexSearcherRef;
import cn.net.valmedor.NumericSortCollector;
import cn.net.valmedor.PostingsVisitor;
import cn.net.valmedor.SolrSchemaBuilder;
import cn.net.valmedor.YMatchNullDocsQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.YdbMultiTermQueryConstantScoreWrapper;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.compare.UniqTypeNum;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.DocSetCollectorNonFilter;
import org.apache.solr.search.QueryUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamsUitls {
	public static Logger LOG = LoggerFactory.getLogger("zalsaza.ParamsUitls");

	/**
	 * Returns the current size of the filter-result cache; the first call also creates the Lazy
	 * singleton and both of its caches.
	 */
	public static int FqCacheSize() {
		return ParamsUitls.Lazy.LAZY().POOL.getSize();
	}

	/**
	 * Page size used by SearchWichCache to round row limits, so that requests with nearby limits
	 * share one cache key.
	 */
	public static int CACHE_PAGE = 32;

	/**
	 * Takes the Searchfinal result and, when a blockgroup field applies, replaces a BitDocSet
	 * result with the documents reached through that field's term postings. Without
	 * blockgroup.field, facet.field[0] is used only when the adapter limit is positive, auto block
	 * grouping is on, and either blockgroup.onlygroup is set or facet.cross.sort.fl[0] equals that
	 * field and is not sorted descending. If any check fails, the Searchfinal result comes back
	 * unchanged.
	 */
	@SneakyThrows
	public static DocSet Search(SolrParams params, IndexSchema schema,
			final int limitrow, final IndexSearcherRef searcherRef,
			final QueryList list, final YdbLeafReader ydbReader,
			final LeafReader leafReader) {
		DocSet rtn = Searchfinal(params, schema, limitrow, searcherRef, list,
				ydbReader, leafReader);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Search " + rtn.size());
		}
		long tm = MillisecondClock.CLOCK.now();
		boolean justgroup = params.getBool("blockgroup.onlygroup", false);
		int limitada = Utils.parseInt(params.get("ydb.apapter.limit",
				params.get("ydb.apapter.limit.notallow", "0")));
		String defgroup = "";
		if (limitada > 0 && UniqConfig.INSTANCE().ydbAutoBlockGroup()) {
			String field[] = params.getParams("facet.field");
			String sortArray[] = params.getParams("facet.cross.sort.fl");
			boolean sortArrayDesc[] = UniqTypeNum.ParseBoolean(params
					.getParams("facet.cross.sort.desc"));
			if (field != null
					&& field.length > 0
					&& (justgroup
							|| (sortArray != null
									&& sortArray.length > 0
									&& sortArray[0].equals(field[0]) && (sortArrayDesc == null
									|| sortArrayDesc.length == 0 || !sortArrayDesc[0])))) {
				defgroup = field[0];
			}
		}
		String f = params.get("blockgroup.field", defgroup);
		if (!f.isEmpty() && rtn instanceof BitDocSet) {
			if (SolrSchemaBuilder.isSystemField(f, schema)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("blockgroup false isVirturlField " + f + ","
							+ rtn.size());
				}
				return rtn;
			}
			int max = leafReader.maxDoc();
			int docs = leafReader.numDocs();
			int getratio = params.getInt("blockgroup.rait", 50000);
			// Scales the match count against live docs, e.g. 1500 matches * 50000 / (100000000 +
			// 1) is about 0.75, so grouping is skipped; the +1 keeps the divisor positive for an
			// empty segment.
			double ratio = rtn.size() * 1.0 * getratio / (docs + 1);

			if ((rtn.size() <= 1024) || ratio <= 1) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("blockgroup false " + f + ",rtn.size("
							+ rtn.size() + "," + docs + ")<=1024" + "||percent("
							+ ratio + "," + getratio + ")<=1"
							+ ",timetaken:"
							+ (MillisecondClock.CLOCK.now() - tm) + "@"
							+ rtn.size());
				}
				return rtn;
			}
			int isforbid = params.getInt("blockgroup.limit", limitada);
			// A limit above 10240, or block.operate.forbiden ending in "true", turns grouping off.
			if (isforbid > 10240
					|| params.get("block.operate.forbiden", "").endsWith("true")) {
				if (LOG.isDebugEnabled()) {
					LOG.info("blockgroup false forbiden " + f + "," + rtn.size()
							+ ",limit:" + isforbid);
				}
				return rtn;
			}
			DocSet intersect0 = null;
			// Unless only grouping is asked for or null skipping is configured, the
			// YMatchNullDocsQuery matches inside rtn are kept apart here and unioned into the
			// grouped result at the end.
			if (!justgroup
					&& !params.getBool("ydb.sql.block.skip.null",
							UniqConfig.INSTANCE().ydbBlockSkipNull())) {
				QueryList qlitst = new QueryList();
				qlitst.add(
						QueryUtils.makeQueryable(new YMatchNullDocsQuery(f,
								true)), params, schema);
				intersect0 = rtn.intersection(SearchWichCache(params, schema,
						limitrow, searcherRef, qlitst, ydbReader, leafReader));
				if (LOG.isDebugEnabled()) {
					LOG.info("blockgroup true null head " + f + ","
							+ intersect0.size() + "@" + rtn.size());
				}
			}
			// Defaults to at least 1024: a limit of 500 gives 1024, and a limit of 5000 gives
			// 5000.
			int termlimit = params
					.getInt("blockgroup.termnotuse.limit",
							Math.max(1024, isforbid));
			BigGroupFilter bigold = new BigGroupFilter(termlimit, justgroup);
			// Sized to maxDoc so that any segment doc id from the postings can be set.
			final BitDocSet outset = new BitDocSet(new FixedBitSet(max));
			// If BigGroupFilter rejects the field, everything collected into outset is discarded
			// and the unreduced rtn is returned.
			if (!bigold.checkBigGroupDocSet(schema, f, leafReader,
					"blockgroup", new PostingsVisitor() {
						@Override
						public long[] each(String term, PostingsEnum pos,
								int docBase, int docFreq) {
							int i = 0;
							DocSetPostings pp = new DocSetPostings(pos, rtn,
									docBase, true);
							for (int doc; (doc = pp.nextDoc()) != Integer.MAX_VALUE;) {
								i++;
								outset.add(doc);
								if (justgroup)
									break;
							}
							return new long[] { i, pp.getCostLow(),
									pp.getCostHigh() };
						}
					}, rtn, isforbid)) {
				if (LOG.isDebugEnabled()) {
					LOG.info("blockgroup false " + f + "," + isforbid + ","
							+ outset.size() + ",timetaken:"
							+ (MillisecondClock.CLOCK.now() - tm) + ","
							+ outset.size() + "@" + rtn.size());
				}
				return rtn;
			}
			LOG.info("blockgroup true " + f + "," + isforbid + ","
					+ outset.size() + ",timetaken:"
					+ (MillisecondClock.CLOCK.now() - tm) + "," + outset.size()
					+ "@" + rtn.size());
			if (intersect0 != null) {
				if (intersect0.size() > 0)
					return outset.union(intersect0);
				else
					return outset;
			}
			return outset;
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("blockgroup false isEmpty " + f + "," + rtn.size()
						+ ",limitada:" + limitada);
			}
		}
		return rtn;
	}

	/**
	 * Runs SearchWichCache, then, when a blocksort field applies, replaces the BitDocSet result
	 * with the bounded set NumericSortCollector selects by that field. Without blocksort.field,
	 * and with no facet.cross.fl, the first facet.cross.sort.fl is used. In that case defasc takes
	 * the first facet.cross.sort.desc flag, so a true flag makes the sort descending, because asc
	 * is the negation of blocksort.desc.
	 */
	public static DocSet Searchfinal(SolrParams params, IndexSchema schema,
			final int limitrow, final IndexSearcherRef searcherRef,
			final QueryList list, final YdbLeafReader ydbReader,
			final LeafReader leafReader) {
		DocSet rtn = SearchWichCache(params, schema, limitrow, searcherRef,
				list, ydbReader, leafReader);
		{
			int limitada = Utils.parseInt(params.get("ydb.apapter.limit",
					params.get("ydb.apapter.limit.notallow", "0")));
			String defvalue = "";
			boolean defasc = false;
			if (limitada > 0 && UniqConfig.INSTANCE().ydbAutoBlockSort()) {
				String groupfield[] = params.getParams("facet.cross.fl");
				String sort0field[] = params.getParams("facet.cross.sort.fl");
				boolean sortdesc[] = UniqTypeNum.ParseBoolean(params
						.getParams("facet.cross.sort.desc"));
				String sort1field = params.get("blocksort.field", "");
				if (groupfield == null || groupfield.length == 0) {
					if (sort0field != null && sort0field.length > 0
							&& sort1field.isEmpty()) {
						defvalue = sort0field[0];
						if (sortdesc != null && sortdesc.length > 0) {
							defasc = sortdesc[0];
						}
					}
				}
			}
			String f = params.get("blocksort.field", defvalue);
			if (!f.isEmpty()
					&& !params.get("block.operate.forbiden", "").endsWith(
							"true") && rtn instanceof BitDocSet) {
				if (SolrSchemaBuilder.isSystemField(f, schema)) {
					if (LOG.isDebugEnabled()) {
						LOG.info("blocksort false isVirturlField " + f + ","
								+ rtn.size());
					}
					return rtn;
				}
				FieldType fieldType = schema.getFieldTypeNoEx(f);
				// Only fields whose type has a precision step are sorted this way; any other type
				// returns the result unchanged.
				if (!SolrSchemaBuilder.hasPrecisionStep(fieldType)) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("blocksort false isnotTreeType " + f + ","
								+ rtn.size());
					}
					return rtn;
				}
				String sortArray[] = params.getParams("facet.cross.sort.fl");
				// With more than one cross sort field, the null-document lookups below take their
				// row limit from the block limits instead of limitrow.
				boolean ismore = sortArray != null && sortArray.length > 1;
				boolean asc = !params.getBool("blocksort.desc", defasc);
				int isrow = params.getInt("blocksort.limit", limitada);
				boolean skip = params.getBool("ydb.sql.block.skip.null",
						UniqConfig.INSTANCE().ydbBlockSkipNull());
				if (isrow > 102400) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("blocksort false limitrow>102400 " + f + ","
								+ rtn.size() + ",limitrow:" + isrow);
					}
					return rtn;
				}
				DocSet intersect0 = null;
				int beghead = 0;
				// In ascending order the null-query documents come first, so their count is taken
				// off the rows left for sorted values, e.g. isrow 1000 with 200 of them leaves
				// maxall 800.
				if (asc && !skip) {
					QueryList qlitst = new QueryList();
					qlitst.add(QueryUtils.makeQueryable(new YMatchNullDocsQuery(
							f, true)), params, schema);
					intersect0 = rtn.intersection(SearchWichCache(params,
							schema, ismore ? isrow : limitrow, searcherRef,
							qlitst, ydbReader, leafReader));
					beghead = intersect0.size();
					if (LOG.isDebugEnabled()) {
						LOG.debug("NumericSort true null head " + f + ","
								+ intersect0.size() + "@" + rtn.size());
					}
				}
				int maxall = isrow - beghead;
				// The default term budget is maxall plus a margin between 64 and 10240: maxall 800
				// gives 1600, and maxall 10 gives 74.
				int termlimit = params.getInt("blocksort.term.limit",
						maxall + Math.min(Math.max(maxall, 64), 10240));
				long t = MillisecondClock.CLOCK.now();

				NumericSortCollector val = new NumericSortCollector(asc, schema,
						f, termlimit, maxall,ismore);
				DocSet ret=null;
				BitDocSet rtn_bit_0;
				// collect needs a BitDocSet, so any other DocSet is first copied into a bitset
				// sized to maxDoc.
				if(rtn instanceof BitDocSet){
					rtn_bit_0=(BitDocSet)rtn;
				}else{
					rtn_bit_0 = new BitDocSet(new FixedBitSet(leafReader.maxDoc()));
					rtn.addAllTo(rtn_bit_0);
				}

				BitDocSet sortBit = val.collect(leafReader, rtn_bit_0);
				// A null result from the collector means no block sort was applied, and the full
				// result is returned.
				if (sortBit == null) {
					LOG.info("NumericSort false sortBit null " + f + ","
							+ rtn.size());
					return rtn;
				}
				LOG.info("NumericSort true " + f + "," + maxall + "@"
						+ isrow + "," + termlimit + "," + asc
						+ ",timetaken:" + (MillisecondClock.CLOCK.now() - t)
						+ "," + sortBit.size() + "@" + rtn.size());
				// In descending order the null-query documents go at the tail, and only when the
				// sorted part is short, e.g. maxall 800 with 650 sorted asks for 150 more when
				// ismore is set.
				if (!asc && sortBit.size() < maxall && !skip) {
					QueryList qlitst = new QueryList();
					qlitst.add(QueryUtils.makeQueryable(new YMatchNullDocsQuery(
							f, true)), params, schema);
					intersect0 = rtn.intersection(SearchWichCache(params,
							schema, ismore ? maxall - sortBit.size() : limitrow,
							searcherRef, qlitst, ydbReader, leafReader));
					LOG.info("NumericSort true null tail " + f + ","
							+ intersect0.size() + "@" + rtn.size());
				}
				if (intersect0 != null) {
					if (intersect0.size() > 0)
						return sortBit.union(intersect0);
					else
						return sortBit;
				}
				return sortBit;
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug("blocksort false isEmpty or forbiden " + f + ","
							+ rtn.size());
				}
			}
		}
		return rtn;
	}

	/**
	 * Returns the filter result, cached when allowed. LL is the smallest multiple of CACHE_PAGE
	 * above limitrow: limitrow 31 gives 32, limitrow 32 gives 64, and limitrow 100 gives 128.
	 */
	@SneakyThrows
	public static DocSet SearchWichCache(SolrParams params, IndexSchema schema,
			final int limitrow, final IndexSearcherRef searcherRef,
			final QueryList list, final YdbLeafReader ydbReader,
			final LeafReader leafReader) {
		// round the row limit up to the next cache page
		final int LL = (CACHE_PAGE + limitrow) / CACHE_PAGE * CACHE_PAGE;
		// Caching applies only when enabled and the segment's maxDoc is below the configured size.
		// The key joins both query lists, the searcher keys, the core key and LL, and the Callable
		// supplies the value with a lifetime of FQCacheTimes() seconds.
		if (UniqConfig.INSTANCE().isUseFqCache()
				&& (maxDocs(searcherRef, leafReader) < UniqConfig.INSTANCE()
						.isUseFqCacheSize())) {
			List<Object> lk = Arrays.asList(list.getQlist(),
					list.getQlistNot(), searcherRef.getCacheKey(), searcherRef.getCacheSubKey(),
					Utils.getCoreCacheKey(searcherRef, leafReader), LL);
			return (DocSet) AsyncGet.async(
					ParamsUitls.Lazy.LAZY().POOL, lk,
					new Callable<AsyncValue>() {
						@Override
						public AsyncValue call() {
							return new AsyncValue(SearchWithlimit(
									searcherRef, list, leafReader, LL),
									UniqConfig.INSTANCE().FQCacheTimes() * 1000L);
						}
					});
		}
		{
			return SearchWithlimit(searcherRef, list, leafReader, LL);
		}
	}

	/**
	 * Resolves the searcher reference and segment reader held by the YdbLeafReader and uses the
	 * cached lookup below.
	 */
	public static int maxDocs(YdbLeafReader ydbReader) {
		return maxDocs(ydbReader.parent, ydbReader.contex.reader());
	}

	/**
	 * Caches the segment's maxDoc in POOLCount for 20 minutes, keyed by the searcher keys and the
	 * core cache key.
	 */
	@SneakyThrows
	public static int maxDocs(final IndexSearcherRef searcherRef,
			final LeafReader leafReader) {
		List<Object> lk = Arrays.asList(searcherRef.getCacheKey(), searcherRef.getCacheSubKey(),
				Utils.getCoreCacheKey(searcherRef, leafReader));
		return (Integer) AsyncGet.async(
				ParamsUitls.Lazy.LAZY().POOLCount, lk,
				new Callable<AsyncValue>() {
					@Override
					public AsyncValue call() {
						Integer ret = leafReader.maxDoc();
						return new AsyncValue(ret,20 * 60 * 1000L);
					}
				});
	}

	/**
	 * Size passed to the collectors: maxDoc divided by 256, capped by SmallSetSize, e.g. 1000000
	 * docs gives at most 3906.
	 */
	static public int maxSmallSizeFix(int max) {
		return Math.min(max >> 8, UniqConfig.INSTANCE().SmallSetSize());
	}

	/**
	 * Evaluates the QueryList on one segment. With no positive queries and no deletions, it starts
	 * from every document and clears the matches of the excluded query. Otherwise it runs a
	 * BooleanQuery through a row-limited collector and falls back to a full collection when that
	 * collector yields nothing.
	 */
	@SneakyThrows
	static DocSet SearchWithlimit(final IndexSearcherRef searcherRef,
			QueryList list, LeafReader leafReader, int limit) {
		long t = MillisecondClock.CLOCK.now();
		IndexSearcher searcher = new IndexSearcher(leafReader);
		DocSet rtn = null;
		int max = leafReader.maxDoc();
		int returnrows = limit;
		if (list.getQlist().size() == 0 && leafReader.getLiveDocs() == null) {
			FixedBitSet set = new FixedBitSet(max);
			set.set(0, max);
			DocSetCollectorNonFilter noCache = new DocSetCollectorNonFilter(
					maxSmallSizeFix(max), max);
			if (list.getQlistNot() != null) {
				searcher.search(list.getQlistNot(), noCache);
			}
			DocSet alldoc_bit = noCache.getDocSet();

			if (alldoc_bit instanceof BitDocSet) {
				set.andNot(((BitDocSet) alldoc_bit).getBits());
			} else {
				DocIterator alldocit = alldoc_bit.iterator();
				while (alldocit.hasNext()) {
					int el = alldocit.nextDoc();
					// Ids at or past the bitset length are ignored rather than cleared.
					if (el < set.length()) {
						set.clear(el);
					}
				}
			}
			rtn = new BitDocSet(set);
		}
		if (rtn == null) {
			BooleanQuery ret = new BooleanQuery();
			{
				for (Query em : list.getQlist()) {
					// Term queries on a field containing "ydball" add no restriction and are left
					// out of the conjunction.
					if (em instanceof TermQuery
							&& ((TermQuery) em).getTerm().field()
									.indexOf("ydball") >= 0) {
						continue;
					}
					ret.add(em, Occur.MUST);
				}
				if (ret.clauses().isEmpty()) {
					// A BooleanQuery holding only a MUST_NOT clause matches nothing in Lucene, so
					// match-all is added whenever no positive clause remains.
					ret.add(new MatchAllDocsQuery(), Occur.MUST);
				}
				if (list.getQlistNot() != null) {
					ret.add(list.getQlistNot(), Occur.MUST_NOT);
				}
			}

			if (rtn == null) {
				YdbDocSetCollectorNonFilter noCache = new YdbDocSetCollectorNonFilter(
						returnrows, maxSmallSizeFix(max), max);
				try {
					searcher.search(ret, noCache);
					rtn = noCache.getDocSet();
				} catch (YdbDocSetCollectorNonFilter.OverException e) {
					rtn = noCache.getDocSet();
				}
				if (rtn == null) {

					DocSetCollectorNonFilter noCacheAll = new DocSetCollectorNonFilter(
							maxSmallSizeFix(max), max);
					searcher.search(ret, noCacheAll);
					rtn = noCacheAll.getDocSet();
				}
			}
			BlockStatsUtil.recordSize(rtn.size());
		}
		if (LOG.isDebugEnabled()) {
			String rt = "QueryCacheNonDelte " + list.toString()
					+ ",limit:" + limit + ",rtn.size:" + rtn.size() + ",max:"
					+ leafReader.maxDoc() + ",returnrows:" + returnrows
					+ ",timetaken:" + (MillisecondClock.CLOCK.now() - t);
			LOG.info(rt);
		}
		return rtn;
	}

	/**
	 * Synchronized on the class, so parsing through this entry point runs one call at a time.
	 */
	synchronized public static Query getQuery(String fq, IndexSchema schema) {
		return QueryList.getQuery(fq, schema);
	}

	/**
	 * Builds the same conjunction as SearchWithlimit, skipping "ydball" term queries, but without
	 * the excluded query or a match-all clause, so an empty list gives an empty BooleanQuery.
	 */
	static public BooleanQuery QueryForDelete(QueryList list) {
		BooleanQuery rtn = new BooleanQuery();
		{
			for (Query em : list.getQlist()) {
				if (em instanceof TermQuery
						&& ((TermQuery) em).getTerm().field()
								.indexOf("ydball") >= 0) {
					continue;
				}
				rtn.add(em, Occur.MUST);
			}
		}
		return rtn;

	}

	/**
	 * Guards writes to process-wide query settings: the BooleanQuery clause limit and the
	 * multi-term rewrite method.
	 */
	private static Object LCKQ = new Object();

	/**
	 * Reapplies the global clause limit and rewrite method on every call, logging failures without
	 * stopping. Each fq is then parsed: blank entries and "*:*" are skipped,
	 * "-higoempty_emptydoc_s:1" becomes the excluded TermQuery built by buildDeleteTerm, and every
	 * other fq becomes a required query. A parse failure is reported to the heartbeat and
	 * rethrown.
	 */
	@SuppressWarnings("unchecked")
	static public QueryList getQueryList(SolrParams params, IndexSchema schema) {
		try {
			synchronized (LCKQ) {
				BooleanQuery.setMaxClauseCount(UniqConfig.INSTANCE()
						.booleanQsetMaxClauseCount());
			}
		}catch (Throwable e) {
			LOG.info("BooleanQuery.setMaxClauseCount",e);
		}
		try {
			if (UniqConfig.INSTANCE().isUseYdbMultiTermQuery()) {
				synchronized (LCKQ) {
					YdbMultiTermQueryConstantScoreWrapper.YDBREWRITE_METHOD
							.set(YdbMultiTermQueryConstantScoreWrapper.CONSTANT_SCORE_REWRITE_YDB);
				}
			} else {
				synchronized (LCKQ) {
					YdbMultiTermQueryConstantScoreWrapper.YDBREWRITE_METHOD
							.set(MultiTermQuery.CONSTANT_SCORE_FILTER_REWRITE);
				}
			}
			if (LOG.isDebugEnabled()) {
				LOG.info("multi term " + YdbMultiTermQueryConstantScoreWrapper.YDBREWRITE_METHOD.get().getClass().getName());
			}
		} catch (Throwable e) {
			LOG.info("isUseYdbMultiTermQuery",e);
		}

		QueryList qs = new QueryList();
		String[] fqs = params.getParams("fq");
		{
			schema.updateWarm(fqs);//标记此次操作的系统会用到的cache
		}
		List<Query> fq_far = new ArrayList<Query>();
		// Only the last matching special fq is kept as the excluded query.
		Query notq = null;
		if (fqs != null && fqs.length != 0) {
			for (String fq : fqs) {
				if (fq == null || fq.trim().length() == 0
						|| fq.trim().equals("*:*")) {
					continue;
				}
				try {
					if( fq.equals("-higoempty_emptydoc_s:1") ){
						notq = new TermQuery(cn.net.valmedor.SchemaHelper.buildDeleteTerm(schema));
					}else{
						fq_far.add(QueryList.getQuery(fq,schema));
					}
				} catch (Exception e) {
					HeartBeatRunTimeWarnExceptions.reportException(
							"parser_error", e);
					LOG.info("parse error:" + fq, e);
					throw e;
				}

			}
			for (Query m : fq_far) {
				qs.add(QueryUtils.makeQueryable(m), params, schema);
			}
			// Set only when at least one fq is present; with no fq, the list stays empty and its
			// excluded query is not set.
			qs.setQlistNot(QueryUtils.makeQueryable(notq));
		}
		LOG.info("getquery " + String.valueOf(qs));
		return qs;
	}

	/**
	 * The caches of ParamsUitls: filter results (POOL) and segment maxDoc (POOLCount).
	 */
	public static class Lazy {
		public AsyncGet.CachePoolTimer POOL = new AsyncGet.CachePoolTimer(UniqConfig.INSTANCE().FqCacheThreads(),
				UniqConfig.INSTANCE().FqCacheSize(), (int) UniqConfig.INSTANCE().FQCacheTimes(), 3600, "ParamsUitls_fq");
		public AsyncGet.CachePoolTimer POOLCount = new AsyncGet.CachePoolTimer(UniqConfig.INSTANCE().FqCacheCountThreads(),
				UniqConfig.INSTANCE().FqCacheCountSize(), 20 * 60, 3600, "ParamsUitls_fq_count");

		private static Object LOCK = new Object();
		private static ParamsUitls.Lazy LAZYY = null;

		/**
		 * Creates the singleton on first use; every call takes the lock, so creation happens once.
		 */
		public static ParamsUitls.Lazy LAZY() {
			synchronized (LOCK) {
				if (LAZYY == null) {
					LAZYY = new ParamsUitls.Lazy();
				}
				return LAZYY;
			}
		}
	}
}
