/*
 * Collects the filters of a request and turns fq strings into Lucene queries checked against a
 * table schema. Positive queries pile up in a list through add. The one negative query is replaced
 * on each setQlistNot. getQuery builds a new SchemaQueryParser on each call, and its overrides
 * look each field up before building a clause, so one unknown field fails the whole parse. Marked
 * LIKE values from QueryCustomParser become ordered span queries in spanNear.
 */
package cn.net.zalsaza.ydb.core.util;

import cn.net.valmedor.YMatchNullDocsQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.YdbMultiTermQueryConstantScoreWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.schema.TextField;

/**
 * The filters of one request: the positive queries (all must match) and one negative query.
 * getQuery parses an fq string against the table schema: every named field must exist in the
 * schema, values go through the field type (numbers become numeric terms and ranges), text fields
 * through their query analyzer; "col:null" matches documents without a value.
 */
public class QueryList {
	private final List<Query> qlist = new ArrayList<Query>();
	private Query qlistNot = null;

	public void add(Query q, SolrParams params, IndexSchema schema) {
		// A null query is skipped, so the list holds only real filters.
		if (q != null) {
			qlist.add(q);
		}
	}

	public List<Query> getQlist() {
		return qlist;
	}

	public Query getQlistNot() {
		return qlistNot;
	}

	public void setQlistNot(Query qlistNot) {
		this.qlistNot = qlistNot;
	}

	@Override
	public String toString() {
		return "QueryList [qlist=" + qlist + ", qlistNot=" + qlistNot + "]";
	}

	/**
	 * Unknown fields and malformed queries throw SolrException (BAD_REQUEST).
	 */
	public static Query getQuery(String fq, IndexSchema schema) {
		try {
			return new SchemaQueryParser(schema).parse(fq);
		} catch (ParseException e) {
			// Only ParseException is wrapped here; the SolrException thrown by field() passes out
			// as it is.
			throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "parse error:" + fq + "," + e.getMessage(), e);
		}
	}

	static final class SchemaQueryParser extends QueryParser {
		final IndexSchema schema;

		SchemaQueryParser(IndexSchema schema) {
			// Terms with no field name go to the schema's default search field and use the
			// schema-wide query analyzer.
			super(schema.getDefaultSearchFieldName(), schema.getQueryAnalyzer());
			this.schema = schema;
			// Leading wildcards are allowed, so "col:*abc" parses instead of failing.
			setAllowLeadingWildcard(true);
			setMultiTermRewriteMethod(YdbMultiTermQueryConstantScoreWrapper.YDBREWRITE_METHOD.get());
		}

		private SchemaField field(String name) {
			SchemaField f = schema.getFieldOrNull(name);
			if (f == null) {
				throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "undefined field " + name);
			}
			return f;
		}

		@Override
		protected Query getFieldQuery(String name, String text, boolean quoted) throws ParseException {
			SchemaField f = field(name);
			// The check is case-insensitive ("NULL" works too), and it runs only after field(name)
			// has confirmed the field exists.
			if ("null".equalsIgnoreCase(text)) {
				return new YMatchNullDocsQuery(name, true);
			}
			// Only a quoted value is taken as marked, which is the quoted form CustFromQuery
			// emits; an unquoted marker falls through to the normal handling.
			if (quoted && text.startsWith(QueryCustomParser.YSpanNearQuery)) {
				return spanNear(name, text.substring(QueryCustomParser.YSpanNearQuery.length()));
			}
			FieldType type = f.getType();
			if (type instanceof TextField) {
				return super.getFieldQuery(name, text, quoted);
			}
			// Non-text types build their own query, so a numeric field's value becomes a numeric
			// term rather than an analyzed string.
			return type.getFieldQuery(null, f, text);
		}

		@Override
		protected Query getFieldQuery(String name, String text, int slop) throws ParseException {
			field(name);
			return super.getFieldQuery(name, text, slop);
		}

		@Override
		protected Query getRangeQuery(String name, String part1, String part2, boolean startInclusive,
				boolean endInclusive) throws ParseException {
			SchemaField f = field(name);
			// "*" on either end becomes null, an open bound: "price:[10 TO *]" has no upper limit.
			return f.getType().getRangeQuery(null, f, "*".equals(part1) ? null : part1, "*".equals(part2) ? null : part2,
					startInclusive, endInclusive);
		}

		@Override
		protected Query getWildcardQuery(String name, String termStr) throws ParseException {
			// "*:*" is handed on without a schema lookup, since "*" names no field.
			if ("*".equals(name) && "*".equals(termStr)) {
				return super.getWildcardQuery(name, termStr);
			}
			field(name);
			if ("*".equals(termStr)) {
				// "col:*" becomes the null-docs query with false instead of a wildcard scan.
				return new YMatchNullDocsQuery(name, false);
			}
			return super.getWildcardQuery(name, termStr);
		}

		@Override
		protected Query getPrefixQuery(String name, String termStr) throws ParseException {
			field(name);
			return super.getPrefixQuery(name, termStr);
		}

		/**
		 * The pattern's pieces between '*' must appear in order; the tokens of one piece must be
		 * adjacent. With no '*' inside, this is an exact ordered phrase.
		 */
		private Query spanNear(String name, String pattern) throws ParseException {
			Analyzer analyzer = schema.getFieldType(name).getQueryAnalyzer();
			List<SpanQuery> pieces = new ArrayList<SpanQuery>();
			// Runs of '*' separate pieces: "ab**cd*" gives "ab" and "cd". A leading '*' yields an
			// empty first piece, which has no tokens and adds nothing.
			for (String piece : pattern.split("\\*+")) {
				List<SpanQuery> tokens = new ArrayList<SpanQuery>();
				try (TokenStream ts = analyzer.tokenStream(name, piece)) {
					CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
					ts.reset();
					while (ts.incrementToken()) {
						tokens.add(new SpanTermQuery(new Term(name, term.toString())));
					}
					ts.end();
				} catch (IOException e) {
					throw new ParseException(e.getMessage());
				}
				if (tokens.size() == 1) {
					pieces.add(tokens.get(0));
				} else if (tokens.size() > 1) {
					// Slop 0 and in order: the tokens of one piece must be consecutive.
					pieces.add(new SpanNearQuery(tokens.toArray(new SpanQuery[tokens.size()]), 0, true));
				}
			}
			// A pattern with no tokens at all, such as "**", falls back to the null-docs query
			// with false.
			if (pieces.size() == 0) {
				return new YMatchNullDocsQuery(name, false);
			}
			if (pieces.size() == 1) {
				return pieces.get(0);
			}
			// The large slop allows any gap between pieces while the true flag keeps them in
			// order.
			return new SpanNearQuery(pieces.toArray(new SpanQuery[pieces.size()]), Integer.MAX_VALUE / 2, true);
		}
	}
}
