/*
 * Wraps ArrayList so that callers pass shifted indexes: a logical index i reaches stored position
 * i + indexOffset, and indexOf and lastIndexOf subtract the offset again. For example, with offset
 * 3, get(2) reads stored position 5, and indexOf of that element returns 2. The offset is fixed at
 * construction, and it is carried into clones, sublists and equality checks.
 */
package monitor.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * An implementation of ArrayList that offsets
 * an index from a certain number (positive or negative).
 * This can be useful for lists whose indexes won't probably
 * start from 0.
 */
public class OffsetArrayList<E> extends ArrayList<E> {
    /**
     * Fixed for the list's lifetime; it can be negative, in which case the logical indexes start
     * above zero.
     */
    public final int indexOffset;
    
    public OffsetArrayList(int offset) {
        super();
        indexOffset = offset;
    }

    public OffsetArrayList(int offset, Collection<? extends E> c) {
        super(c);
        indexOffset = offset;
    }

    public OffsetArrayList(int offset, int initialCapacity) {
        super(initialCapacity);
        indexOffset = offset;
    }
    
    public void add(int index, E element) {
        super.add(index + indexOffset, element);
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        return super.addAll(index + indexOffset, c);
    }

    @Override
    public Object clone() {
        // The shallow ArrayList copy is wrapped again, so the clone is an OffsetArrayList with the
        // same offset.
        ArrayList<E> v = (ArrayList) super.clone();

        return new OffsetArrayList<E>(indexOffset, v);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof OffsetArrayList) {
            OffsetArrayList otherList = (OffsetArrayList)o;
            
            // Two lists are equal only when both their elements and their offsets match, and never
            // when the other object is a plain ArrayList.
            return super.equals(otherList) && (indexOffset == otherList.indexOffset);
        } else {
            return false;
        }
    }
    
    public E get(int index) {
        return super.get(index + indexOffset);
    }
    
    @Override
    public boolean contains(Object o) {
        // Uses the superclass indexOf directly, because the overridden one subtracts the offset,
        // which would shift the -1 that means not found.
        return super.indexOf(o) >= 0;
    }
    
    public int indexOf(Object o) {
        return super.indexOf(o) - indexOffset;
    }
    
    public int lastIndexOf(Object o) {
        return super.lastIndexOf(o) - indexOffset;
    }
    
    public ListIterator<E> listIterator(int index) {
        return super.listIterator(index + indexOffset);
    }
    
    public E remove(int index) {
        return super.remove(index + indexOffset);
    }
    
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex + indexOffset, toIndex + indexOffset);
    }
    
    public E set(int index, E element) {
        return super.set(index + indexOffset, element);
    }
    
    public List<E> subList(int fromIndex, int toIndex) {
        // The range is shifted like the other indexes, and the result is copied into a new
        // OffsetArrayList with the same offset.
        List<E> subList = super.subList(fromIndex + indexOffset, toIndex + indexOffset);
        
        return new OffsetArrayList<>(indexOffset, subList);
    }
}
