/*
 * Base class for accessors of fields that hold several values per doc. getValues and getKey are
 * derived from readValues, getValue returns the first value, and parseValue is refused with an
 * unchecked IOException.
 */
package cn.net.valmedor;

import java.io.IOException;

public abstract class MultiValueAccessor implements ValueAccessor {
	@Override
	public Number getValue(int docID) {
		return this.getValues(docID)[0];
	}

	@Override
	public Number parseValue(String stringValue) {
		throw sneakyThrow(new IOException("not supprt for multi value"));
	}

	@Override
	public Object getKey(int docID) {
		return this.toKey(this.getValue(docID));
	}

	@Override
	public Number[] getValues(int docID) {
		return this.readValues(docID);
	}

	public abstract Number[] readValues(int docID);

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
