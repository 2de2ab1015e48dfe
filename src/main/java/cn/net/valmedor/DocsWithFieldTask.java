package cn.net.valmedor;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.index.CodecReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.Bits;

/**
 * Stores in result the documents of one segment that have a value for the query field.
 */
class DocsWithFieldTask implements Runnable{
    final LeafReaderContext readerContext;
    final AtomicReference result;
    final  MatchNullDocsWeight weight;
    DocsWithFieldTask(MatchNullDocsWeight weight,LeafReaderContext readerContext,  AtomicReference result){
        this.weight=weight;
        this.readerContext=readerContext;
        this.result=result;
    }

    @Override
    public void run() {
        LeafReader leafReader = readerContext.reader();
        // Other reader types give null here, which sends the lookup to the leaf reader below.
        CodecReader codecreader = leafReader instanceof CodecReader ? (CodecReader)leafReader : null;
        Bits liveDocs=null;
        FieldInfo fieldInfo = FieldInfoResolver.resolveFieldInfo(codecreader, weight.query.field);
  // Any failure, including Errors, is logged and rethrown; result then stays unset and
  // MatchNullDocsWeight fails the query.
  try {
      if (codecreader != null && codecreader.getDocValuesReader() != null && fieldInfo != null) {
          liveDocs = codecreader.getDocValuesReader().getDocsWithField(fieldInfo);
          YMatchNullDocsQuery.logger.info("getDocsWithField codereader "+readerContext.reader().maxDoc());
      } else {
          liveDocs = leafReader.getDocsWithField(weight.query.field);
          YMatchNullDocsQuery.logger.info("getDocsWithField leafreader "+readerContext.reader().maxDoc());
      }
  }catch (Throwable er){
      YMatchNullDocsQuery.logger.info("getDocsWithField",er);
      if (er instanceof Error) {
          throw (Error) er;
      }
      throw er instanceof RuntimeException ? (RuntimeException) er : new RuntimeException(er);
  }

  // A null lookup becomes an empty set of maxDoc length. No document then has the
  // field, so a negated query matches all of them.
  if (liveDocs != null){
      result.set(liveDocs);
  }else {
      YMatchNullDocsQuery.logger.info("getDocsWithField matchall "+readerContext.reader().maxDoc());

      result.set(new Bits.MatchNoBits(readerContext.reader().maxDoc()));
  }
    }
}
