/*
 * Per-term visitor for the single-field path. For each term it builds a one-field group key and
 * skips terms the filter rejects. It then walks the term's postings, limited to base documents not
 * yet claimed by an earlier term. Each claimed document is marked in the shared seenDocs set, so a
 * document is counted under the first visited term only. The caller later treats documents never
 * marked there as the missing-value group. Each non-empty term becomes an Aggregator in the shared
 * bounded top queue.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.core.util.YdbLeafReader;

import java.util.PriorityQueue;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.FixedBitSet;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.search.BitDocSet;
import org.apache.solr.search.DocSet;

final class CrossTermCollector implements PostingsVisitor {
		final int fieldCount;
		final ValueAccessor fieldAccessor;
		final GroupKeyFilter keyFilter;
		final int crossFieldCount;
		final DocSet baseDocs;
		final BitDocSet seenDocs;
		final int maxDoc;
		final MultiFieldReader crossFields;
		final YdbLeafReader leafReader;
		final IndexSchema schema;
		final int bitsCount;
		final GroupbyUniqCounter countResult;
		final PriorityQueue topQueue;
		final int topLimit;

		CrossTermCollector(int fieldCount, ValueAccessor fieldAccessor,
				GroupKeyFilter keyFilter,
				int crossFieldCount, DocSet baseDocs, BitDocSet seenDocs,
				int maxDoc, MultiFieldReader crossFields,
				YdbLeafReader leafReader, IndexSchema schema,
				int bitsCount, GroupbyUniqCounter countResult, PriorityQueue topQueue,
				int topLimit) {
		this.fieldCount = fieldCount;
		this.fieldAccessor = fieldAccessor;
		this.keyFilter = keyFilter;
		this.crossFieldCount = crossFieldCount;
		this.baseDocs = baseDocs;
		this.seenDocs = seenDocs;
		this.maxDoc = maxDoc;
		this.crossFields = crossFields;
		this.leafReader = leafReader;
		this.schema = schema;
		this.bitsCount = bitsCount;
		this.countResult = countResult;
		this.topQueue = topQueue;
		this.topLimit = topLimit;
	    }

		@Override
		public long[] each(String key, PostingsEnum docs,int mode,int level) {
			// Only slot 0 is filled, so keys with more fields would keep nulls in the other slots.
			Number[] keys = new Number[fieldCount];
			try {
				// A parse failure is rethrown unchecked, which aborts the whole term walk.
				keys[0] = fieldAccessor.parseValue(key);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			GroupKey groupKey = new GroupKey(keys);
			if (!keyFilter.accept(groupKey)) {
				// Rejected terms report zero scanned documents and zero low and high cost.
				return new long[]{0,0,0};
			}
			GroupBucket bucket = new GroupBucket(this.crossFieldCount);

			int scandocs = 0;

			// Documents already claimed by earlier terms are excluded, so a document reached by
			// several terms is counted once.
			DocSet newtmp = baseDocs.andNot(seenDocs);

			boolean onlySingleValue = false;
			// A set is sparse when its remaining size times sparseFactor is below maxDoc; that
			// case selects the single-value mode of DocSetPostings.
			if ((newtmp.size() * QuickStatDefaults.sparseFactor) < maxDoc) {
				onlySingleValue = true;
			} else {
				onlySingleValue = false;
			}

			DocSetPostings postings = new DocSetPostings(docs, newtmp, mode, onlySingleValue);
			if (crossFields.singleValueCount > 0) {
		
				// Matches go into a bitset first, so the cross fields are aggregated over the
				// whole set in one call.
				BitDocSet set = new BitDocSet(new FixedBitSet(maxDoc));
				int docfrom = 0;
				while ((docfrom = postings.nextDoc()) != Integer.MAX_VALUE) {
		
					scandocs += 1;
					seenDocs.add(docfrom);
					set.add(docfrom);
				}
				bucket.count += set.size();
				int singlefieldcnt = 0;
				// The bit count scales with the term level, for example three times bitsCount at
				// level 2.
				int bits_IdBits_Cnt = bitsCount * (level + 1);
				AggregateUtils.aggregateDocSet(leafReader, schema, bucket, set, crossFields, singlefieldcnt, bits_IdBits_Cnt);
			} else {
				int docfrom = 0;
				while ((docfrom = postings.nextDoc()) != Integer.MAX_VALUE) {
					scandocs += 1;
					seenDocs.add(docfrom);
					bucket.count += 1;
				}
			}

			// A term whose remaining postings were all claimed adds no group and no unique count.
			if (scandocs > 0) {
				
				String[] strkey = new String[]{key};
				countResult.addValues(strkey);
				Aggregator aggr = new Aggregator(strkey, bucket.values,bucket.count);
				topQueue.add(aggr);
				if (topQueue.size() > topLimit) {
					topQueue.poll();
				}
			}

			// Returns the scanned document count, then the low and high cost reported by the
			// postings wrapper.
			return new long[]{scandocs, postings.getCostLow(), postings.getCostHigh()};

		}
	}
