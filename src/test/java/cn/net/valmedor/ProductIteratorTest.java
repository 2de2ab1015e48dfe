/*
 * Checks ProductIterator, which yields one array of value positions per combination of the
 * per-field value counts, with the last position changing fastest. rows maps each array back onto
 * the field values and joins them with commas, as a multi-valued document turns into flat rows.
 */
package cn.net.valmedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

/**
 * ProductIterator as MultiFieldReader.forEachRow uses it: one row per combination of the values of
 * multi-valued fields.
 */
public class ProductIteratorTest {

	static List<String> rows(Object[][] fieldValues) {
		// sizes holds each field's value count; a field with no values gives 0.
		int[] sizes = new int[fieldValues.length];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = fieldValues[i].length;
		}
		List<String> out = new ArrayList<String>();
		ProductIterator iter = new ProductIterator(sizes);
		while (iter.hasNext()) {
			int[] slot = iter.next();
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < slot.length; i++) {
				row.append(i > 0 ? "," : "").append(fieldValues[i][slot[i]]);
			}
			out.add(row.toString());
		}
		return out;
	}

	@Test
	public void everyCombinationLastFieldFastest() {
		Object[][] doc = { { "x", "y" }, { 1L }, { 7, 8, 9 } };
		// Counts 2, 1 and 3 give 2 × 1 × 3 = 6 rows, with the third field cycling fastest.
		assertEquals(java.util.Arrays.asList("x,1,7", "x,1,8", "x,1,9", "y,1,7", "y,1,8", "y,1,9"), rows(doc));
		// a single-valued row gives one row
		assertEquals(java.util.Arrays.asList("a,2"), rows(new Object[][] { { "a" }, { 2 } }));
	}

	@Test
	public void aFieldWithoutValuesGivesNoRow() {
		// A count of 0 makes the product 0, so no row is produced.
		assertEquals(new ArrayList<String>(), rows(new Object[][] { { "x", "y" }, {} }));
	}

	@Test
	public void hasNextDoesNotSkipAndNextWorksAlone() {
		// Counts 2 and 2 give four position arrays.
		ProductIterator it = new ProductIterator(2, 2);
		assertTrue(it.hasNext());
		// A second hasNext must not advance the iterator.
		assertTrue(it.hasNext());
		assertArrayEquals(new int[] { 0, 0 }, it.next());
		assertArrayEquals(new int[] { 0, 1 }, it.next());
		assertArrayEquals(new int[] { 1, 0 }, it.next());
		assertArrayEquals(new int[] { 1, 1 }, it.next());
		assertFalse(it.hasNext());
		try {
			// After the last combination, next throws NoSuchElementException.
			it.next();
			throw new AssertionError("expected NoSuchElementException");
		} catch (NoSuchElementException expected) {
		}
	}
}
