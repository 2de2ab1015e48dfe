/*
 * Lucene query that selects documents by whether a field has a value. createWeight hands out a
 * MatchNullDocsWeight reading this query's field and flag: with negated false it matches documents
 * that have the field, and with negated true it matches those that lack it. equals and hashCode
 * combine both values with the superclass's, so the two variants never compare equal.
 */
package cn.net.valmedor;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.ToStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class YMatchNullDocsQuery extends Query {
    public static Logger logger = LoggerFactory.getLogger("zalsaza." + YMatchNullDocsQuery.class.getSimpleName());


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((field == null) ? 0 : field.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (negated ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        YMatchNullDocsQuery other = (YMatchNullDocsQuery) obj;
        if (field == null) {
            if (other.field != null)
                return false;
        } else if (!field.equals(other.field))
            return false;
        if (negated != other.negated)
            return false;
        return true;
    }

    boolean negated = true;
    final String field;

    public YMatchNullDocsQuery(String field, boolean negated) {
        this.field = field;
        this.negated = negated;
        // Every construction writes the query's text form to the log.
        logger.info(toString());
    }


    @Override
    public Weight createWeight(IndexSearcher searcher, boolean needsScores) {
        // The weight depends only on this query, not on the searcher or needsScores.
        return new MatchNullDocsWeight(this, this);
    }

    @Override
    public String toString(String s) {
        StringBuilder sb = new StringBuilder();
        // For field city, negated true and argument f, this yields "null:f@city,true", and
        // ToStringUtils.boost adds "^2.0" for a boost of 2 and nothing for 1.
        sb.append("null:" + s + "@" + field + "," + negated);
        sb.append(ToStringUtils.boost(getBoost()));
        return sb.toString();
    }
}
