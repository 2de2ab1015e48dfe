/*
 * Matches a term by exact lookup among the keys of a supplied map and counts every match call in a
 * shared counter; the null prefix gives the term scan no prefix to narrow on.
 */
package cn.net.valmedor;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.sandbox.queries.regex.RegexCapabilities.RegexMatcher;
import org.apache.lucene.util.BytesRef;

class CountingMapMatcher implements RegexMatcher {
    final AtomicLong matchCount;
    final HashMap terms;
    final YExistsWeight context;

    CountingMapMatcher(YExistsWeight context, AtomicLong matchCount, HashMap terms) {
        this.context=context;
        this.matchCount = matchCount;
        this.terms = terms;
    }

    public String prefix() {
        return null;
    }

    public boolean match(BytesRef term) {
        matchCount.incrementAndGet();
        // Hits only when a map key equals the BytesRef itself, so the map must be keyed by
        // BytesRef values holding the same bytes.
        return terms.containsKey(term);
    }
};
