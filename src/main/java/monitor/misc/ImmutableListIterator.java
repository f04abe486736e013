package monitor.misc;

import java.util.Iterator;
import java.util.List;

/**
 * A read-only iterator over a list: lets callers walk the list without being able to change it.
 */
public class ImmutableListIterator<T> implements Iterator<T> {
    private final Iterator<T> iter;

    public ImmutableListIterator(List<T> list) {
        iter = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return iter.hasNext();
    }

    @Override
    public T next() {
        return iter.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("The list cannot be changed through this iterator.");
    }
}
