/*
 * Wraps an NGramTokenizer as a Lucene analyzer, configured by ismaketag, a maximum and a minimum
 * length, and a search flag. createComponents stores each new tokenizer in toker, so getToker is
 * only meaningful after tokenStream has been called on the same instance. ajust runs sample
 * strings through throwaway analyzers and returns a search-mode analyzer whose maximum is cut to
 * the smallest positive token count seen. highlight gives out a separate tokenizer with markEnded
 * already applied.
 */
package cn.net.zalsaza.ydb.tokenizer;

import cn.net.valmedor.AnalyzerFactory;
import cn.net.valmedor.NGramTokenizer;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChepaiAnalyzer extends Analyzer implements AnalyzerFactory {
    public static Logger LOG = LoggerFactory.getLogger("zalsaza.ChepaiAnalyzer");
    private int maxlength = 4;
    private boolean ismaketag = false;

    /**
     * Field initializers run before this body, including those of minlength and issearch declared
     * below, so the arguments always replace the defaults 4, 2 and false.
     */
    public ChepaiAnalyzer(boolean ismaketag, int maxlength, int minlength, boolean issearch) {
        this.ismaketag = ismaketag;
        this.maxlength = maxlength;
        this.minlength = minlength;
        this.issearch = issearch;
    }

    private int minlength = 2;
    private boolean issearch = false;
    /**
     * Holds the tokenizer from the latest createComponents call. Lucene's default reuse strategy
     * calls that method only for the first tokenStream per thread, then resets and reuses the same
     * tokenizer.
     */
    NGramTokenizer toker;

    public static void main(String[] args) throws IOException {
        ChepaiAnalyzer sa;
        sa = new ChepaiAnalyzer(true, 4, 2, true);
        printAnalysisResult(sa, "中华人民共和国");

        sa = new ChepaiAnalyzer(true, 4, 2, false);
        printAnalysisResult(sa, "中华人民共和国");
        sa = new ChepaiAnalyzer(true, 5, 1, true);
        printAnalysisResult(sa, "123456");
        sa = new ChepaiAnalyzer(true, 5, 1, false);
        printAnalysisResult(sa, "123456");
    }

    private static void printAnalysisResult(Tokenizer tokenizer, String keyWord, String analyzerName) throws IOException {
        System.out.println("当前使用的分词器：" + analyzerName + "\t" + tokenizer.getClass().getSimpleName() + ",keyWord:" + keyWord);
        tokenizer.addAttribute(CharTermAttribute.class);
        tokenizer.addAttribute(OffsetAttribute.class);

        for (int i = 0; i < 1; i++) {
            tokenizer.setReader(new StringReader(keyWord));
            tokenizer.reset();

            while (tokenizer.incrementToken()) {
                CharTermAttribute termAtt = tokenizer.getAttribute(CharTermAttribute.class);
                OffsetAttribute offsetAtt = tokenizer.getAttribute(OffsetAttribute.class);
                System.out.println("result:" + offsetAtt.startOffset() + "," + offsetAtt.endOffset() + ">" + new String(termAtt.buffer(), 0, termAtt.length()));
            }
            tokenizer.reset();

        }
    }

    /**
     * Follows Lucene's consumer order: add attributes before reset, read until incrementToken
     * returns false, then close so the analyzer can hand the stream out again.
     */
    private static void printAnalysisResult(ChepaiAnalyzer analyzer, String keyWord) throws IOException {
        System.out.println("当前使用的分词器：" + analyzer.getClass().getSimpleName() + "," + "forsearch:" + analyzer.issearch + ",keyWord:" + keyWord);

        for (int i = 0; i < 1; i++) {
            System.out.println("###################");
            TokenStream tokenStream = analyzer.tokenStream("content", new StringReader(keyWord));
            tokenStream.addAttribute(CharTermAttribute.class);
            tokenStream.addAttribute(OffsetAttribute.class);
            tokenStream.reset();
            while (tokenStream.incrementToken()) {
                CharTermAttribute termAtt = tokenStream.getAttribute(CharTermAttribute.class);
                OffsetAttribute offsetAtt = tokenStream.getAttribute(OffsetAttribute.class);
                System.out.println(new String(termAtt.buffer(), 0, termAtt.length()));
            }
            tokenStream.close();
        }
    }

    public NGramTokenizer getToker() {
        return toker;
    }

    @Override
    public String toString() {
        return "ChepaiAnalyzer [maxlength=" + maxlength + ", minlength=" + minlength + ", issearch=" + issearch + "]";
    }

    @Override
    protected TokenStreamComponents createComponents(String field) {
        toker = new NGramTokenizer(ismaketag, maxlength, minlength, issearch);
        return new TokenStreamComponents(toker);
    }

    @Override
    public Analyzer ajust(String[] strs) {
        // Starts from the configured maximum and only ever shrinks. With maxlength 4 and samples
        // whose counts are 3 and 0, the 3 gives min(4,3)=3 and the 0 is skipped, so 3 is returned.
        // An empty array leaves 4.
        int maxlen = maxlength;
        for (String key : strs) {
            // A fresh analyzer per sample makes createComponents run for this key, so getToker
            // below refers to the tokenizer that has just read it rather than one reused from an
            // earlier sample.
            ChepaiAnalyzer sa = new ChepaiAnalyzer(ismaketag, maxlength, minlength, true);
            TokenStream tokenStream = sa.tokenStream("content", new StringReader(key));

            tokenStream.addAttribute(CharTermAttribute.class);
            try {
                tokenStream.reset();
                // Drains the stream so the tokenizer has consumed the whole key before its count
                // is read.
                while (tokenStream.incrementToken()) {
                    CharTermAttribute token = tokenStream.getAttribute(CharTermAttribute.class);
                }
                int n = sa.getToker().getTokenCount();
                if (n > 0) {
                    maxlen = Math.min(maxlen, n);
                }

            } catch (IOException ex) {
                LOG.error("tokenStream.reset", ex);
            } finally {
                try {
                    tokenStream.close();
                } catch (Throwable ex) {
                    LOG.error("tokenStream.close", ex);
                }
            }
        }
        // The result is always in search mode, whatever issearch this instance had, and keeps
        // ismaketag and minlength.
        ChepaiAnalyzer sa = new ChepaiAnalyzer(ismaketag, maxlen, minlength, true);
        LOG.info("ajust" + sa.toString());
        return sa;
    }

    @Override
    public Tokenizer highlight() {
        // Built directly rather than through createComponents, so it is not shared with this
        // analyzer's reused stream and toker is left as it was. A reader must still be set before
        // reset.
        NGramTokenizer a = new NGramTokenizer(ismaketag, maxlength, minlength, issearch);
        a.markEnded();
        return a;
    }
}
