/*
 * Holds exactly one element as a fixed list of size 1. AbstractList builds iteration and equality
 * from get and size, and its changing calls throw UnsupportedOperationException.
 */
package collect;

import java.util.AbstractList;

/**
 * A list that cannot be changed.
 */
public class ReadOnlyList<E> extends AbstractList<E> {
    private final E element;

    private ReadOnlyList(E element) {
        this.element = element;
    }

    public static <E> ReadOnlyList<E> of(E element) {
        return new ReadOnlyList<>(element);
    }

    @Override
    public E get(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: 1");
        }
        return element;
    }

    @Override
    public int size() {
        return 1;
    }
}
