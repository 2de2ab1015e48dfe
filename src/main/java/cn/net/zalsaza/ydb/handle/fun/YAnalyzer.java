/*
 * A Hive function that runs a text through a Lucene analyzer and returns the list of terms it
 * produces. initialize keeps the argument inspectors. evaluate reads the text and the optional
 * analyzer class name for each row, gets an analyzer from a one-entry cache keyed by that name,
 * and collects the text of each token in order. The cached analyzer and its name are per-instance
 * state, so rows that keep the same name reuse one analyzer, and a change of name between rows
 * builds a new one.
 */
package cn.net.zalsaza.ydb.handle.fun;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * YAnalyzer(text[, analyzerClass]): the terms a Lucene analyzer makes of the text, as an array of
 * strings, so a query can see how a text column is cut into terms. The analyzer is Lucene's
 * StandardAnalyzer, or the named Analyzer class (public no-argument constructor). Null gives null.
 */
public class YAnalyzer extends GenericUDF {
	private transient PrimitiveObjectInspector[] ois;
	private transient Analyzer analyzer;
	private transient String analyzerName;

	@Override
	public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
		if (args.length < 1 || args.length > 2) {
			throw new UDFArgumentException("YAnalyzer(text[, analyzerClass]) takes one or two arguments");
		}
		// Both arguments are read as primitive values in evaluate, so their inspectors are cast
		// once here and kept.
		ois = new PrimitiveObjectInspector[args.length];
		for (int i = 0; i < args.length; i++) {
			ois[i] = (PrimitiveObjectInspector) args[i];
		}
		return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaStringObjectInspector);
	}

	@Override
	public Object evaluate(DeferredObject[] args) throws HiveException {
		String text = PrimitiveObjectInspectorUtils.getString(args[0].get(), ois[0]);
		if (text == null) {
			return null;
		}
		// The class name is read on every row, so it may differ from row to row; without a second
		// argument it is null, which selects StandardAnalyzer.
		String name = args.length > 1 ? PrimitiveObjectInspectorUtils.getString(args[1].get(), ois[1]) : null;
		List<String> terms = new ArrayList<String>();
		try {
			TokenStream ts = analyzer(name).tokenStream("YAnalyzer", text);
			try {
				CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
				// Lucene's TokenStream contract needs reset before the first incrementToken and
				// end after the last; standard tokenizers throw if reset is skipped.
				ts.reset();
				while (ts.incrementToken()) {
					// The term attribute is one object reused for every token, so toString copies
					// the current term before the next one overwrites it.
					terms.add(term.toString());
				}
				ts.end();
			} finally {
				// Closing in finally lets the analyzer hand out its reused stream again on the
				// next row, even when tokenizing threw.
				ts.close();
			}
		} catch (IOException e) {
			throw new HiveException(e);
		}
		return terms;
	}

	private Analyzer analyzer(String name) throws HiveException {
		// String.valueOf turns a null name into "null", so repeated null names hit the cache
		// instead of building a new StandardAnalyzer for each row.
		if (analyzer == null || !String.valueOf(name).equals(analyzerName)) {
			try {
				// A null or blank name gives StandardAnalyzer; otherwise the trimmed class name is
				// loaded and built through its no-argument constructor, and a class that is not an
				// Analyzer fails the cast, which the catch wraps.
				analyzer = name == null || name.trim().isEmpty() ? new StandardAnalyzer() : (Analyzer) Class.forName(name.trim()).newInstance();
			} catch (Exception e) {
				throw new HiveException("YAnalyzer: no analyzer " + name, e);
			}
			analyzerName = String.valueOf(name);
		}
		return analyzer;
	}

	@Override
	public String getDisplayString(String[] children) {
		return "YAnalyzer(" + String.join(",", children) + ")";
	}
}
