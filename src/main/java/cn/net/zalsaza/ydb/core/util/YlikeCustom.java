/*
 * Turns a '*'-separated pattern into a Lucene query over one field. It uses the field's query
 * analyzer, or the analyzer that AnalyzerFactory.ajust returns for the pieces when the analyzer or
 * its tokenizer factory is an AnalyzerFactory. Both methods tokenize each piece and map each token
 * to an exact term. When a token ends in '^' but its piece does not, the token becomes a prefix
 * wildcard instead. ylikequery keeps token adjacency and piece order with span queries and can
 * negate the result, while ylikequeryNoOrder only requires every token to occur.
 */
package cn.net.zalsaza.ydb.core.util;

import cn.net.zalsaza.ydb.utils.StringUtils;
import cn.net.valmedor.AnalyzerFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.solr.analysis.TokenizerChain;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YlikeCustom {

  public static Logger LOG = LoggerFactory
      .getLogger("zalsaza.YlikeCustom");

  @SneakyThrows
  public static Query ylikequery(boolean isNegative, String customExpress, IndexSchema schema, String defaultField, String followPlus) {
    String[] vterms = StringUtils.splitWorker( customExpress, '*');

    // pick the field's query analyzer, adjusted to the terms when supported
    Analyzer refanal = schema.getFieldType(defaultField).getQueryAnalyzer();
    Analyzer tempAnal = null;
    if (refanal instanceof TokenizerChain)
    {
      TokenizerFactory tokenFact=((TokenizerChain)refanal).getTokenizerFactory();
      if (tokenFact instanceof AnalyzerFactory)
      {
        tempAnal=((AnalyzerFactory) tokenFact).ajust(vterms);
      }
    }
    else
    {
      if (refanal instanceof AnalyzerFactory)
      {
        tempAnal=((AnalyzerFactory) refanal).ajust(vterms);
      }
    }
    if (tempAnal==null)tempAnal=refanal;

    List<SpanQuery> listSpan = new ArrayList<SpanQuery>();

    List<String> act=new ArrayList<String>();
    // Matches one or more trailing '^' characters, so matches(".*"+pp) tests whether a string ends
    // with '^'.
    String pp="[\\^]+$";
    for (String vterm:vterms){
      // Whether the raw piece itself ends in '^' decides below how tokens ending in '^' are
      // treated.
      boolean partmatcj=vterm.matches(".*"+pp);

      // Tokens are produced under the field name "content", while the terms built from them use
      // defaultField; reset must come before incrementToken.
      TokenStream tokenStream = tempAnal.tokenStream("content", new StringReader(vterm));
      List<SpanQuery> lst=new ArrayList<SpanQuery>();
      tokenStream.addAttribute(CharTermAttribute.class);
      tokenStream.reset();

      // md only feeds the log line, holding pieceEndsCaret:tokenEndsCaret:term for each token,
      // joined by '|'.
      StringBuffer md=new StringBuffer();
      String tt="";
      while (tokenStream.incrementToken()) {
        final CharTermAttribute charTerm = tokenStream.getAttribute(CharTermAttribute.class);
        String term= new String(charTerm.buffer(), 0, charTerm.length());
        md.append(tt);
        md.append(partmatcj).append(":").append(term.matches(".*"+pp)).append(":");

        if (term.matches(".*"+pp)){
          // When the piece itself ends in '^', the token is searched as an exact term with its
          // carets kept.
          if (partmatcj) {
            md.append(term);
            lst.add( new SpanTermQuery( new Term(defaultField, term)));
          } else {
            // Otherwise the trailing carets are stripped and '*' appended, so the token "abc^^"
            // becomes the prefix wildcard "abc*", which is wrapped so it can sit inside a span
            // query.
            String copyTerm = term.replaceAll(pp, "") + "*";
            md.append(term+"=" + copyTerm);
            WildcardQuery q = new WildcardQuery(new Term(defaultField, copyTerm));
            SpanMultiTermQueryWrapper<WildcardQuery> span = new SpanMultiTermQueryWrapper<WildcardQuery>(q);
            lst.add(span);
          }
        } else {
          md.append(term);
          lst.add(
              new SpanTermQuery(
                  new Term(defaultField, term)
              )
          );
        }
        tt="|";
      }
      try {
        tokenStream.close();
      }catch (Throwable e){
        LOG.error("tokenStream.close", e);
      }
      act.add(md.toString());
      // Several tokens form a slop-0 in-order SpanNearQuery, that is an exact phrase, while a
      // single token is used alone and a piece with no tokens adds nothing.
      if (lst.size()>1) {
        SpanNearQuery spannQuery = new SpanNearQuery(lst.toArray(new SpanQuery[lst.size()]), 0, true);
        listSpan.add(spannQuery);
      }else if (lst.size()==1){
        listSpan.add(lst.get(0));
      }
    }

    Query query=null;
    if (listSpan.size()>1) {
      SpanQuery[] aa = listSpan.toArray(new SpanQuery[listSpan.size()]);
      // A slop of 100000000 with inOrder true lets pieces lie almost any distance apart while
      // keeping their order.
      query = new SpanNearQuery(aa, 100000000, true);
    } else if (listSpan.size() == 1)
      query = listSpan.get(0);
    else
      throw new IOException("spannear:" + followPlus + ",allSpan.size <=0 ");

    // Negation matches every document and excludes those matching the query, and this path returns
    // before the log line.
    if (isNegative) {
      BooleanQuery q = new BooleanQuery();
      q.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
      q.add(query, BooleanClause.Occur.MUST_NOT);
      return q;
    }
    LOG.info("ylikequery inorder:"+ tempAnal.getClass().getName() +"@"+query+"@"+act+"@"+ Arrays.toString(vterms)+"@"+defaultField+"@"+isNegative);
    return query;
  }

  /**
   * Uses the same analysis and token mapping as ylikequery, but every token of every piece becomes
   * a MUST clause of one flat BooleanQuery, so order and adjacency are ignored. A pattern yielding
   * no tokens returns a BooleanQuery with no clauses instead of throwing.
   */
  @SneakyThrows
  public static Query ylikequeryNoOrder(String customExpress, IndexSchema schema, String defaultField, String followPlus) {
    String[] vterms = StringUtils.splitWorker( customExpress, '*');

    Analyzer refanal = schema.getFieldType(defaultField).getQueryAnalyzer();
    Analyzer tempAnal = null;
    if (refanal instanceof TokenizerChain)
    {
      TokenizerFactory tokenFact=((TokenizerChain)refanal).getTokenizerFactory();
      if (tokenFact instanceof AnalyzerFactory)
      {
        tempAnal=((AnalyzerFactory) tokenFact).ajust(vterms);
      }
    }
    else
    {
      if (refanal instanceof AnalyzerFactory)
      {
        tempAnal=((AnalyzerFactory) refanal).ajust(vterms);
      }
    }
    if (tempAnal==null)tempAnal=refanal;

    BooleanQuery allQ=new BooleanQuery();

    List<String> act=new ArrayList<String>();
    String pp="[\\^]+$";
    for (String vterm:vterms){
      boolean partmatcj=vterm.matches(".*"+pp);

      TokenStream tokenStream = tempAnal.tokenStream("content", new StringReader(vterm));
      tokenStream.addAttribute(CharTermAttribute.class);
      tokenStream.reset();

      StringBuffer md=new StringBuffer();
      String tt="";
      while (tokenStream.incrementToken()) {
        final CharTermAttribute charTerm = tokenStream.getAttribute(CharTermAttribute.class);
        String term= new String(charTerm.buffer(), 0, charTerm.length());
        md.append(tt);
        md.append(partmatcj).append(":").append(term.matches(".*"+pp)).append(":");

        if (term.matches(".*"+pp)) {
          if (partmatcj) {
            md.append(term);
            allQ.add(new TermQuery(new Term(defaultField, term)), BooleanClause.Occur.MUST);
          } else {
            String copyTerm = term.replaceAll(pp, "") + "*";
            md.append(term+"=" + copyTerm);
            Query q = new WildcardQuery(new Term(defaultField, copyTerm));
            allQ.add(q, BooleanClause.Occur.MUST);
          }
        } else {
          md.append(term);
          allQ.add(new TermQuery(new Term(defaultField, term)), BooleanClause.Occur.MUST);
        }
        tt="|";
      }
      try {
        tokenStream.close();
      }catch (Throwable e){
        LOG.error("tokenStream.close", e);
      }
      act.add(md.toString());
    }

    LOG.info("ylikequery noorder:"+ tempAnal.getClass().getName() +"@"+allQ+"@"+act+"@"+ Arrays.toString(vterms)+"@"+defaultField);
    return allQ;
  }
}
