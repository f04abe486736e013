package monitor.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores a collection of unique arrays (unique arrays is not checked by identity, but rather by equivalence).
 *
 * @param <E> The type of objects in the arrays.
 */
public class UniqueArrayCollection<E> {

    private List<E[]> uniqueArrays;

    public UniqueArrayCollection() {
        this.uniqueArrays = new ArrayList<>();
    }

    /**
     * Adds a new array to the collection if it is unique. Whether or not it's new,
     * it returns the array that is in the collection. Useful for keeping only a
     * single copy of the given objects, saving memory.
     *
     * @param elements The elements of the array
     * @return The array that is stored in the collection, which is equivalent to
     *         {@code elements}
     */
    public E[] getArray(@SuppressWarnings("unchecked") E... elements) {
        // Linear scan with element-wise equals, so each call costs one comparison per stored
        // array.
        for (E[] array : this.uniqueArrays) {
            if (Arrays.equals(array, elements)) {
                return array;
            }
        }

        // The passed array itself is stored, not a copy, and is returned to later equivalent
        // calls.
        this.uniqueArrays.add(elements);
        return elements;
    }
}
