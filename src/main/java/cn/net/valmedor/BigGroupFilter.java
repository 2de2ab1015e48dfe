/*
 * Decides whether a field in one segment has enough distinct terms to count as a big group. If it
 * does, each term's postings, limited to a document filter, are fed to a PostingsVisitor.
 * checkBigGroupDocSet wraps a Solr DocSet as Bits and delegates to checkBigGroup. Only terms under
 * the field type's main-value prefix are considered, so lower-precision trie terms are skipped.
 * The result is false when fewer than minCount such terms exist, and true otherwise, including
 * when the field has no terms at all.
 */
package cn.net.valmedor;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.TrieField;
import org.apache.solr.search.DocSet;

public class BigGroupFilter {
    private static Logger logger;
    /**
     * Number of prefixed terms a field needs to qualify as a big group.
     */
    final int minCount;
    /**
     * When true, the counting pass is skipped and every field that has terms is visited.
     */
    final boolean skipCheck;

    static {
        BigGroupFilter.logger = Logger.getLogger("zalsaza.BlockGroupFilter");
    }

    public BigGroupFilter(final int minCount, final boolean skipCheck) {
        this.minCount = minCount;
        this.skipCheck = skipCheck;
    }

    public final boolean checkBigGroupDocSet(final IndexSchema schema, final String field, final LeafReader reader, final String logKey,
            final PostingsVisitor visitor, final DocSet set, final int topMaxCnt) throws IOException {
        return this.checkBigGroup(schema, field, reader, logKey, visitor, new DocSetBits2(this, reader, set), topMaxCnt);
    }

    public boolean checkBigGroup(final IndexSchema schema, final String field, final LeafReader reader, final String logKey,
            final PostingsVisitor visitor, final Bits set, final int topMaxCnt) throws IOException {
        final long start = MillisecondClock.CLOCK.now();
        final FieldType fieldType = schema.getFieldType(field);
        final Terms terms = reader.terms(field);
        if (terms == null) {
            BigGroupFilter.logger.info("non term " + field + ",logkey:" + logKey);
            return true;
        }
        // Trie types index extra lower-precision terms, and the main-value prefix selects only the
        // full-precision ones. Other types give null, and the empty prefix then matches every
        // term.
        final String mainPrefix = TrieField.getMainValuePrefix(fieldType);
        BytesRef prefix;
        if (mainPrefix != null) {
            prefix = new BytesRef(mainPrefix);
        } else {
            prefix = new BytesRef("");
        }
        TermsEnum termsEnum = terms.iterator();
        BytesRef term = null;
        if (termsEnum.seekCeil(prefix) != TermsEnum.SeekStatus.END) {
            term = termsEnum.term();
        } else {
            termsEnum = null;
        }
        int count = 0;
        if (!this.skipCheck) {
            boolean isFind = false;
            // Counts terms only until minCount is reached: with minCount 3 and terms a, b, c, d,
            // the loop stops at c with count 3.
            while (term != null && StringHelper.startsWith(term, prefix)) {
                ++count;
                if (count >= this.minCount) {
                    isFind = true;
                }
                if (isFind) {
                    break;
                }
                term = termsEnum.next();
            }
            if (!isFind) {
                final long end = MillisecondClock.CLOCK.now();
                BigGroupFilter.logger.info("isnot BigGroupTerm field:" + field + ",count:" + count + ",ts:" + (end - start) + ",logkey:" + logKey);
                return false;
            }
            // The counting pass moved the enum, so it is seeked again to the first prefixed term
            // before visiting.
            termsEnum = terms.iterator();
            term = null;
            if (termsEnum.seekCeil(prefix) != TermsEnum.SeekStatus.END) {
                term = termsEnum.term();
            } else {
                termsEnum = null;
            }
        }
        DocsEnum docs = null;
        final long[] totalcount = { 0L, 0L, 0L };
        int checkcount = 0;
        int bigcount = 0;
        // Stops at the end of the enum, at the first term outside the prefix, or once topMaxCnt
        // terms have had hits.
        while (term != null && StringHelper.startsWith(term, prefix) && bigcount < topMaxCnt) {
            ++checkcount;
            // df is the term's frequency in the whole segment, not only in the filtered documents.
            final int df = termsEnum.docFreq();
            // The filter bits are passed as the accepted documents and the previous enum is
            // offered for reuse. Flag 0 asks for doc ids without frequencies.
            docs = termsEnum.docs(set, docs, 0);
            final long[] hitcount = visitor.each(fieldType.indexedToReadable(term, DocValues2.getThreadLocalBuilder()).toString(), docs, df, count);
            // A term counts toward topMaxCnt only when the visitor reports a positive first count.
            // All three counts are summed for the log.
            if (hitcount[0] > 0L) {
                ++bigcount;
            }
            totalcount[0] += hitcount[0];
            totalcount[1] += hitcount[1];
            totalcount[2] += hitcount[2];
            term = termsEnum.next();
        }
        final long end2 = MillisecondClock.CLOCK.now();
        BigGroupFilter.logger.info("isBigGroupTerm field:" + field + ",termCount:" + count + bigcount + "@" + checkcount + ",hitcnt:" + Arrays.toString(totalcount)
                + ",ts:" + (end2 - start));
        return true;
    }
}
