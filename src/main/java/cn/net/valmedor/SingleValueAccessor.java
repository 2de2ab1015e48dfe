/*
 * Base class for one-value fields: getValues wraps getValue's result in a one-element array.
 */
package cn.net.valmedor;

public abstract class SingleValueAccessor implements ValueAccessor {
	@Override
	public Number[] getValues(int docID) {
		return new Number[] { getValue(docID) };
	}
}
