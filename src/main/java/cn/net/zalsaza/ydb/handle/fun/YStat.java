/*
 * A Hive aggregate resolver shared by the Y statistic functions, where each subclass fixes one
 * Kind. getEvaluator sends maxstring and minstring to StringEvaluator and the numeric kinds to
 * NumberEvaluator. In raw-input modes (PARTIAL1, COMPLETE) an evaluator uses FieldReader to take
 * the field out of the last argument. In merge modes (PARTIAL2, FINAL) it instead reads partials
 * through the inspector it was given. Numeric partials travel as [value, count] doubles, and
 * string partials as the string kept so far.
 */
package cn.net.zalsaza.ydb.handle.fun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.objectinspector.ConstantObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/**
 * The statistics of SqlRouter's Y-functions, Ycount('field', ya100_pipe), Ysum, Ymax, Ymin, Yavg,
 * Ymaxstring, Yminstring: the first argument names a field ('*' for Ycount: every row), the second
 * carries the row (ya100_pipe). A map or struct pipe gives the named field's value, any other pipe is
 * the value itself. Null values are skipped. Numbers are doubles, Ycount a bigint.
 */
public abstract class YStat extends AbstractGenericUDAFResolver {
	public enum Kind {
		count, sum, max, min, avg, maxstring, minstring
	}

	final Kind kind;

	protected YStat(Kind kind) {
		this.kind = kind;
	}

	@Override
	public GenericUDAFEvaluator getEvaluator(TypeInfo[] parameters) throws SemanticException {
		if (parameters.length < 1 || parameters.length > 2) {
			throw new UDFArgumentException(getClass().getSimpleName() + "('field', ya100_pipe) takes one or two arguments");
		}
		// Count, sum, max, min and avg share one numeric evaluator and differ only in how add and
		// terminate treat the buffer.
		return kind == Kind.maxstring || kind == Kind.minstring ? new StringEvaluator(kind) : new NumberEvaluator(kind);
	}

	/** Reads the value of the named field from the pipe. */
	static class FieldReader {
		String field;
		ObjectInspector pipe;

		void init(ObjectInspector[] args) throws UDFArgumentException {
			if (args.length == 2) {
				if (!(args[0] instanceof ConstantObjectInspector)) {
					throw new UDFArgumentException("the field name must be a constant");
				}
				// With two arguments the field name must be a constant, trimmed, and Ycount treats
				// "*" as every row.
				field = String.valueOf(((ConstantObjectInspector) args[0]).getWritableConstantValue()).trim();
				pipe = args[1];
			} else {
				// With one argument the field is empty, so isAll is false and Ycount counts rows
				// whose pipe value is non-null.
				field = "";
				pipe = args[0];
			}
		}

		boolean isAll() {
			return field.equals("*");
		}

		/** The value as a Java object, null when missing. */
		Object read(Object row) {
			if (row == null) {
				return null;
			}
			switch (pipe.getCategory()) {
			case MAP: {
				MapObjectInspector moi = (MapObjectInspector) pipe;
				// The map is scanned in order and keys are compared by their string form, so field
				// "12" matches an integer key 12; the first match wins.
				for (java.util.Map.Entry<?, ?> e : moi.getMap(row).entrySet()) {
					Object k = ((PrimitiveObjectInspector) moi.getMapKeyObjectInspector()).getPrimitiveJavaObject(e.getKey());
					if (field.equals(String.valueOf(k))) {
						return java(moi.getMapValueObjectInspector(), e.getValue());
					}
				}
				return null;
			}
			case STRUCT: {
				StructObjectInspector soi = (StructObjectInspector) pipe;
				StructField f = soi.getStructFieldRef(field);
				return f == null ? null : java(f.getFieldObjectInspector(), soi.getStructFieldData(row, f));
			}
			default:
				return java(pipe, row);
			}
		}

		static Object java(ObjectInspector oi, Object o) {
			if (o == null) {
				return null;
			}
			if (oi instanceof PrimitiveObjectInspector) {
				return ((PrimitiveObjectInspector) oi).getPrimitiveJavaObject(o);
			}
			// Non-primitive values such as lists become their String.valueOf text, which number
			// parsing will usually reject and skip.
			return String.valueOf(o);
		}
	}

	/** Partial result: [value, count] as a list of doubles. */
	static class NumberEvaluator extends GenericUDAFEvaluator {
		final Kind kind;
		final FieldReader reader = new FieldReader();
		ListObjectInspector partialOI;

		NumberEvaluator(Kind kind) {
			this.kind = kind;
		}

		static class Buf extends AbstractAggregationBuffer {
			double value;
			long count;
		}

		@Override
		public ObjectInspector init(Mode m, ObjectInspector[] parameters) throws HiveException {
			super.init(m, parameters);
			// Raw rows arrive only in PARTIAL1 and COMPLETE; in PARTIAL2 and FINAL the single
			// parameter is the partial list that terminatePartial produced.
			if (m == Mode.PARTIAL1 || m == Mode.COMPLETE) {
				reader.init(parameters);
			} else {
				partialOI = (ListObjectInspector) parameters[0];
			}
			// Partial modes emit the [value, count] list; final output is a bigint for count and a
			// double for the others.
			if (m == Mode.PARTIAL1 || m == Mode.PARTIAL2) {
				return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaDoubleObjectInspector);
			}
			return kind == Kind.count ? PrimitiveObjectInspectorFactory.javaLongObjectInspector : PrimitiveObjectInspectorFactory.javaDoubleObjectInspector;
		}

		@Override
		public AggregationBuffer getNewAggregationBuffer() throws HiveException {
			Buf b = new Buf();
			reset(b);
			return b;
		}

		@Override
		public void reset(AggregationBuffer agg) throws HiveException {
			((Buf) agg).value = 0;
			((Buf) agg).count = 0;
		}

		@Override
		public void iterate(AggregationBuffer agg, Object[] parameters) throws HiveException {
			// The pipe is always the last argument, so one-argument and two-argument calls read
			// the row the same way.
			Object row = parameters[parameters.length - 1];
			if (kind == Kind.count) {
				// Ycount('*', ...) counts every row, including those with a null pipe; a named
				// field counts only rows where that field is present and non-null.
				if (reader.isAll() || reader.read(row) != null) {
					((Buf) agg).count++;
				}
				return;
			}
			Object v = reader.read(row);
			if (v == null) {
				return;
			}
			double d;
			try {
				// Strings are trimmed and parsed, so " 3.5 " gives 3.5; an unparseable value is
				// skipped and not counted, so avg divides only by the values that parsed.
				d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v).trim());
			} catch (NumberFormatException e) {
				return;
			}
			add((Buf) agg, d, 1);
		}

		void add(Buf b, double d, long n) {
			// Skipping n == 0 keeps an empty partial (value 0, count 0) from setting max or min to
			// 0.
			if (n == 0) {
				return;
			}
			if (kind == Kind.max) {
				// While count is 0 the first value is taken as it is; for max over -5 then -2,
				// value becomes -5, then -2.
				b.value = b.count == 0 ? d : Math.max(b.value, d);
			} else if (kind == Kind.min) {
				b.value = b.count == 0 ? d : Math.min(b.value, d);
			} else {
				b.value += d;
			}
			b.count += n;
		}

		@Override
		public Object terminatePartial(AggregationBuffer agg) throws HiveException {
			// The count travels as a double, which holds every whole number exactly up to 2^53.
			return new ArrayList<Double>(Arrays.asList(((Buf) agg).value, (double) ((Buf) agg).count));
		}

		@Override
		public void merge(AggregationBuffer agg, Object partial) throws HiveException {
			if (partial == null) {
				return;
			}
			List<?> l = partialOI.getList(partial);
			PrimitiveObjectInspector eoi = (PrimitiveObjectInspector) partialOI.getListElementObjectInspector();
			double v = PrimitiveObjectInspectorUtils.getDouble(l.get(0), eoi);
			long n = (long) PrimitiveObjectInspectorUtils.getDouble(l.get(1), eoi);
			// For count only the counts are summed; the value slot of a count partial is always 0.
			if (kind == Kind.count) {
				((Buf) agg).count += n;
			} else {
				add((Buf) agg, v, n);
			}
		}

		@Override
		public Object terminate(AggregationBuffer agg) throws HiveException {
			Buf b = (Buf) agg;
			// Count returns 0 for a group with no rows, while the other kinds return null when no
			// value was added.
			if (kind == Kind.count) {
				return b.count;
			}
			if (b.count == 0) {
				return null;
			}
			// Avg over 2, 4 and 9 ends with value 15 and count 3, giving 5.0.
			return kind == Kind.avg ? b.value / b.count : b.value;
		}
	}

	/** Partial result: the string kept so far. */
	static class StringEvaluator extends GenericUDAFEvaluator {
		final Kind kind;
		final FieldReader reader = new FieldReader();
		PrimitiveObjectInspector partialOI;

		StringEvaluator(Kind kind) {
			this.kind = kind;
		}

		static class Buf extends AbstractAggregationBuffer {
			String value;
		}

		@Override
		public ObjectInspector init(Mode m, ObjectInspector[] parameters) throws HiveException {
			super.init(m, parameters);
			if (m == Mode.PARTIAL1 || m == Mode.COMPLETE) {
				reader.init(parameters);
			} else {
				partialOI = (PrimitiveObjectInspector) parameters[0];
			}
			return PrimitiveObjectInspectorFactory.javaStringObjectInspector;
		}

		@Override
		public AggregationBuffer getNewAggregationBuffer() throws HiveException {
			return new Buf();
		}

		@Override
		public void reset(AggregationBuffer agg) throws HiveException {
			((Buf) agg).value = null;
		}

		@Override
		public void iterate(AggregationBuffer agg, Object[] parameters) throws HiveException {
			Object v = reader.read(parameters[parameters.length - 1]);
			if (v != null) {
				add((Buf) agg, String.valueOf(v));
			}
		}

		void add(Buf b, String s) {
			// The strings are compared with String.compareTo, which orders by UTF-16 code units,
			// so under maxstring "9" beats "10".
			if (b.value == null || (kind == Kind.maxstring ? s.compareTo(b.value) > 0 : s.compareTo(b.value) < 0)) {
				b.value = s;
			}
		}

		@Override
		public Object terminatePartial(AggregationBuffer agg) throws HiveException {
			// The partial is null when no value was seen, and merge skips null partials.
			return ((Buf) agg).value;
		}

		@Override
		public void merge(AggregationBuffer agg, Object partial) throws HiveException {
			if (partial != null) {
				add((Buf) agg, PrimitiveObjectInspectorUtils.getString(partial, partialOI));
			}
		}

		@Override
		public Object terminate(AggregationBuffer agg) throws HiveException {
			return ((Buf) agg).value;
		}
	}
}
