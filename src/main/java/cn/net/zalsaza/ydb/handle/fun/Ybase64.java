/*
 * A Hive function that Base64-encodes text or decodes it back. initialize keeps the argument
 * inspectors, and evaluate reads the text and the optional mode for each row.
 */
package cn.net.zalsaza.ydb.handle.fun;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Text;

/**
 * Ybase64(text): the Base64 of the text's UTF-8 bytes; Ybase64(text, 'decode') the reverse. Null
 * gives null.
 */
public class Ybase64 extends GenericUDF {
	private transient PrimitiveObjectInspector[] ois;

	@Override
	public ObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
		if (args.length < 1 || args.length > 2) {
			throw new UDFArgumentException("Ybase64(text[, 'decode']) takes one or two arguments");
		}
		ois = new PrimitiveObjectInspector[args.length];
		for (int i = 0; i < args.length; i++) {
			ois[i] = (PrimitiveObjectInspector) args[i];
		}
		return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] args) throws HiveException {
		String s = PrimitiveObjectInspectorUtils.getString(args[0].get(), ois[0]);
		if (s == null) {
			return null;
		}
		// The mode is compared case-insensitively and read per row; any value other than decode,
		// including null, encodes.
		if (args.length > 1 && "decode".equalsIgnoreCase(PrimitiveObjectInspectorUtils.getString(args[1].get(), ois[1]))) {
			// The text is trimmed before decoding, and the bytes are read as UTF-8: "aGk=" gives
			// "hi". Input that is not valid Base64 makes the JDK decoder throw
			// IllegalArgumentException, which is not caught here.
			return new Text(new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8));
		}
		// Encoding uses the standard alphabet with padding: "hi" gives "aGk=".
		return new Text(Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public String getDisplayString(String[] children) {
		return "Ybase64(" + String.join(",", children) + ")";
	}
}
