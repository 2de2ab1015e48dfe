/*
 * Hands back one prebuilt matcher whatever pattern is asked for, so a regex query built with it
 * tests terms through that matcher, such as the map lookup in CountingMapMatcher.
 */
package cn.net.valmedor;

import org.apache.lucene.sandbox.queries.regex.RegexCapabilities;
import org.apache.lucene.sandbox.queries.regex.RegexCapabilities.RegexMatcher;

class FixedRegexCapabilities implements RegexCapabilities {
    final RegexMatcher matcher;
    final YExistsWeight context;

    FixedRegexCapabilities(YExistsWeight context, RegexMatcher matcher) {
        this.context=context;
        this.matcher = matcher;
    }

    public RegexMatcher compile(String pattern) {
        return matcher;
    }
};
