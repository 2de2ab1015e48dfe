package cn.net.valmedor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks every index tuple of a cartesian product in lexicographic order, with the last dimension
 * changing fastest. Example: limits (3,2,2) give 12 tuples: (0,0,0), (0,0,1), (0,1,0) … (2,1,1).
 */
public class ProductIterator implements Iterator<int[]> {

    //笛卡儿积
    //main
    public static void main(String args[]){
        char[] arr1 = new char[]{'A','B','C'};
        char[] arr2 = new char[]{'1','2'};
        char[] arr3 = new char[]{'C','D'};
        final Iterator<int[]> indices = new ProductIterator(arr1.length,arr2.length,arr3.length);
        while(indices.hasNext()){
            final int[] ints = indices.next();
            System.out.println(""+arr1[ints[0]]+","+arr2[ints[1]]+","+arr3[ints[2]]);
        }
    }

    /** The maximum values for each index */
    private final int[] limits;

    /** The current index state, as the index values in an array */
    private int[] indices;

    /** The dimensions of this index */
    private final int dimensions;

    /** Whether hasNext() has already advanced to a position that has not been returned yet */
    private boolean started;

    /** Whether the current position has a next position */
    private boolean hasCurrent;

    /** The position currently being updated for the next advancement */
    private int position;

    /**
     * Constructs a new cartesian product iterator with the given limits
     *
     * @param limits the exclusive upper bound of each index
     */
    public ProductIterator(int... limits) {
        this.limits = limits;
        this.dimensions = limits.length;
        this.indices = new int[dimensions];
        // Starts at -1 so the first increment in advance lands on 0.
        Arrays.fill(indices, -1);
        this.started = false;
        this.position = 0;
    }

    @Override
    public boolean hasNext() {
        // started means hasNext already computed a position that has not been handed out yet, so
        // repeated hasNext calls do not skip tuples.
        if (started) {
            return hasCurrent;
        }

        started = true;
        hasCurrent = advance();
        return hasCurrent;
    }

    /**
     * Returns the indices for the next set of values in the cartesian product or throws
     * NoSuchElementException if an attempt is made for a nonexistent next values.
     */
    public int[] nextIndices() {
        if (started) {
            if (hasCurrent) {
                started = false;
                // The same array is returned every time and is overwritten on the next advance;
                // copy it to keep a tuple.
                return indices;
            }
        }
        else {
            hasCurrent = advance();
            if (hasCurrent) {
                return indices;
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * Odometer step: bump the current dimension. On overflow, back up one dimension; otherwise
     * descend and reset the next dimension to -1, until the last dimension holds a valid value.
     * Any limit of 0 makes the product empty.
     */
    protected boolean advance() {
        do {
            indices[position]++;
            if (indices[position] >= limits[position]) {
                position--;
                if (position < 0) {
                    return false;
                }
                continue;
            }
            else if (position < dimensions - 1) {
                position++;
                indices[position] = -1;
                continue;
            }
            return true;
        } while (true);
    }

    /**
     * Unsupported.
     *
     * @throws UnsupportedOperationException
     *             if called
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the indices for the next set of values in the cartesian product. Equivalent
     * to calling nextIndices.
     */
    @Override
    public int[] next() {
        return nextIndices();
    }
}
